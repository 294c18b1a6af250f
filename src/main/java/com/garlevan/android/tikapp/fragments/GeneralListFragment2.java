/*
 * Shows the records of one NorlarixMap, fetched over a Connection, as a list with a filter, a
 * search box, an add button and toolbar and tools menus that are all built from the map. loadItems
 * starts a worker thread. The thread first asks checkTooManyItems whether the list may be shown,
 * then registers a subscription for live row updates and enqueues a list or single-item request.
 * The listeners from createResponseListener collect the pages of the answer into items and follow
 * the tag to fetch more. On the last page, sortItems orders the rows by parent and hands them to
 * the adapter. The worker spins on the volatile pending flag, which the response handlers clear,
 * and repeats the request while loading stays true. setConnection and setMap must be called before
 * the view is built, because the view setup reads both directly.
 */
package com.garlevan.android.tikapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.support.v4.view.ag;
import android.support.v4.view.r;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlevan.android.tikapp.ItemListAdapter;
import com.garlevan.android.tikapp.ListEntry;
import com.garlevan.android.tikapp.ListItem;
import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.NorlarixActivity;
import com.garlevan.android.tikapp.protocol.Attribute;
import com.garlevan.android.tikapp.protocol.Message;
import com.garlevan.android.tikapp.protocol.connection.Connection;
import com.garlevan.android.tikapp.protocol.connection.Request;
import com.garlevan.android.tikapp.protocol.connection.Subscription;
import com.garlevan.android.tikapp.protocol.consts.Keys;
import com.garlevan.android.tikapp.protocol.maps.MapField;
import com.garlevan.android.tikapp.protocol.maps.ValueSource;
import com.garlevan.android.tikapp.protocol.maps.NorlarixMap;
import com.garlevan.android.tikapp.touch.ItemTouchCallback;
import com.garlevan.android.tikapp.views.fields.FilterFieldView;

import java.util.ArrayList;
import java.util.Collections;

public class GeneralListFragment2 extends m implements SearchView.c {
  private RecyclerView recyclerView;
  private Button filterButton;
  private LinearLayout filters;
  private LinearLayout filterContainer;
  /**
   * Types that can be created from this screen: the map itself and its child maps that are
   * creatable and not read-only. updateFab fills it and the add button's click handler reads it.
   */
  private ArrayList<NorlarixMap> mapsList;
  private ProgressBar progressBar;
  private Menu menu;
  private FloatingActionButton fab;
  private TextView itemsFoundText;
  /**
   * True from the moment a request is enqueued until its final page is handled. Response handlers
   * write it and the worker's wait loop reads it.
   */
  private volatile boolean pending;
  private boolean loadActive;
  /**
   * The most recent worker thread. Older workers compare themselves with it after each wait and
   * return once they have been replaced.
   */
  private Thread loadThread;
  /**
   * Each loadItems call increments this. Response listeners capture the value current when they
   * were created, so only the latest load's pages end up in items.
   */
  private int loadId;
  /**
   * Null when no filter is set. Otherwise it holds one message with the field key, an optional
   * second key, and the operator. Both the count request and the list request send it.
   */
  private Message filterAttributes[];
  private MenuItem filterMenuItem;
  private SubMenu toolsMenu;
  /**
   * Set when the map's refresh interval exceeds 100 ms, and it keeps the worker's do-while
   * repeating. resetLoading and several overrides clear it, which ends the loop after the current
   * pass. It also gates the toolbar subtitle in updateResultsText.
   */
  private boolean loading;
  private SearchView searchView;
  private ItemListAdapter adapter;
  private Connection connection;
  private NorlarixMap map;
  private Object lock;
  /**
   * Collects the pages of the current load. sortItems empties it after handing a sorted copy to
   * the adapter.
   */
  private ArrayList<ListItem> items;
  /**
   * The live-update subscription of the current load. It is replaced on every load and removed in
   * e().
   */
  private Subscription subscription;
  private ItemTouchHelper itemTouchHelper;

  /**
   * map and connection stay null here; the setters must supply them before the view is built.
   */
  public GeneralListFragment2() {
    items = new ArrayList<>();
    loading = false;
    menu = null;
    mapsList = new ArrayList<>();
    pending = false;
    loadActive = false;
    loadThread = null;
    loadId = 0;
    lock = new Object();
    subscription = null;
  }

  /**
   * filterMenuItem, filters and filterContainer must already exist, since both branches touch
   * them. The view setup therefore calls this method only after creating the filter menu item.
   */
  private void updateFilterButton() {
    if (map.isFilterable()) {
      final FilterFieldView filter = new FilterFieldView(g(), map.getFilterFields());
      filter.setEntry(null);
      filter.setContainer(filterContainer);
      // Removing the old view first keeps switching maps from stacking filter views on top of each
      // other.
      filters.removeAllViews();
      filters.addView(filter, 0);

      filterMenuItem.setVisible(true);

      filterButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The value is read when the button is clicked, not when the listener is attached, so
          // the latest input is used.
          ListEntry.FieldValue attribute = filter.getValue();

          // search field unset
          if (attribute.getValue() == null || attribute.getField().getKey().isEmpty()) {
            // With the attributes cleared, the next load requests every record again and
            // checkTooManyItems applies the maxItems limit.
            filterAttributes = null;
          } else {
            filterAttributes = new Message[1];
            Message filterMessage = new Message();

            filterMessage.add(new Attribute(attribute.getField().getKey(), attribute.getValue()));

            // set second field value
            if (attribute.getSecondValue() != null && !attribute.getField().getSecondKey().isEmpty()) {
              filterMessage.add(new Attribute(attribute.getField().getSecondKey(), attribute.getSecondValue()));
            }

            // The operator chosen in the filter view goes into the same message as the key/value
            // attributes, stored as an Integer.
            filterMessage.set(Keys.FILTER_OP, Integer.valueOf(filter.getOp()));

            filterAttributes[0] = filterMessage;
          }

          // Reloading straight away is enough because loadItems increments loadId, and that makes
          // any load still running discard its pages.
          loadItems();
        }
      });
    } else {
      filters.removeAllViews();
      filterContainer.setVisibility(View.GONE);
      filterMenuItem.setVisible(false);
    }
  }

  /**
   * mapsList is rebuilt on every call, so switching maps also switches the types the add button
   * offers. The button is shown only when at least one type qualifies, the map is not a single
   * item and the map has an add button.
   */
  private void updateFab() {
    mapsList.clear();

    if (map.isCreatable() && !map.isReadOnly()) {
      mapsList.add(map);
    }
    for (NorlarixMap subMap : map.getChildMaps()) {
      if (subMap.isCreatable() && !subMap.isReadOnly()) {
        mapsList.add(subMap);
      }
    }

    if (!mapsList.isEmpty() && !map.isSingleItem() && map.hasAddButton()) {
      fab.setEnabled(true);
      fab.setVisibility(View.VISIBLE);
    } else {
      fab.setEnabled(false);
      fab.setVisibility(View.GONE);
    }

    // One interpolator instance is shared by the animation chain on click and the chains in the
    // choice, dismiss and single-type paths.
    final OvershootInterpolator interpolator = new OvershootInterpolator();

    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ag.r(fab).d(135f).d().a(300).a(interpolator).c();

        // With several types, the user picks one from a list of titles. mapNames is filled in
        // mapsList order, so the clicked index maps straight back to a type.
        if (mapsList.size() > 1) {
          String[] mapNames = new String[mapsList.size()];
          for (int i = 0; i < mapsList.size(); i++) {
            mapNames[i] = mapsList.get(i).getTitle();
          }
          android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(h());
          builder.a(R.string.select_type).a(mapNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Opens a new, empty entry of the chosen type; openItem gives it item id -1.
              openItem(ListEntry.create(mapsList.get(i)));

              ag.r(fab).d(0f).d().a(300).a(interpolator).c();
            }
          });
          builder.a(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              ag.r(fab).d(0f).d().a(300).a(interpolator).c();
            }
          });
          builder.b().show();
        } else {
          // With exactly one type, the item is opened for that type.
          openItem(ListEntry.create(mapsList.get(0)));

          ag.r(fab).d(0f).d().a(300).a(interpolator).c();
        }
      }
    });
  }

  /**
   * The previous worker is never stopped directly. It notices on its next check that loadThread no
   * longer refers to it and returns.
   */
  private void loadItems() {
    // The counter is incremented first, so listeners belonging to earlier loads see a mismatch as
    // soon as their next page arrives.
    loadId++;

    // A non-null thread means an earlier load happened. Its rows are wiped and the results text is
    // redrawn so old rows don't mix with the new ones.
    if (loadThread != null) {
      items.clear();
      adapter.clear();
      loadThread = null;
      updateResultsText();
    }

    loadThread = new Thread(new Runnable() {
      @Override
      public void run() {
        loading = false;
        long loaderDelay = map.getRefreshInterval();
        // Example: an interval of 5000 sets loading, and each pass then waits at least 5 s before
        // requesting again. An interval of 0 or 100 gives a single pass.
        loading = loaderDelay > 100;
        loadActive = true;

        // When the count check refuses, the thread ends here and the too-many message stays on
        // screen.
        if (checkTooManyItems()) {
          // Each field that has a value source is given the connection and a listener. The
          // listener calls adapter.f() through runOnUiThread whenever that source changes.
          for (MapField mMapItem : map.getFields()) {
            if (mMapItem.getValueSource() != null) {
              mMapItem.getValueSource().setListener(new ValueSource.Listener() {
                @Override
                public void onChanged() {
                  h().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      adapter.f();
                    }
                  });
                }
              });

              mMapItem.setConnection(connection);
            }
          }
          getNorlarixActivity().getTracker().a("List: " + map.toString());
          getNorlarixActivity().getTracker().a(new com.google.android.gms.analytics.d.c().a());

          // stop the previous subscription
          if (subscription != null) {
            Message unsubscribeRequest = new Message(false, 16646163, map.getHandlerId());
            connection.removeSubscription(subscription);
            connection.send(unsubscribeRequest);
          }

          // Push messages with the handled command carry rows flagged with EXISTS. A true flag
          // adds or replaces the row through adapter.update in the map's reversed order; a false
          // flag removes the row by id.
          subscription = new Subscription(map.getHandlerId());
          subscription.setListener(new Request.ResponseListener() {
            @Override
            public void onResponse(Message response) {
              switch (response.getCommand()) {
                case 16646155:
                  for (Message item : response.getItems()) {
                    if (item.get(Keys.EXISTS).getBoolean()) {
                      ListEntry entry = ListEntry.fromMessage(item, map, true);
                      adapter.update(new ListItem(entry), map.isReversed());
                    } else {
                      adapter.remove(item.getId());
                    }
                  }
                  break;

                default:
                  break;
              }
            }
          });

          // start subscription request
          Message request = new Message(true, 16646162, map.getHandlerId());
          connection.addSubscription(subscription);
          connection.send(request);

          // Each pass sends one request. pending is set before the request is enqueued so that the
          // wait below blocks until a response handler clears it.
          do {
            pending = true;

            // Single-item maps use their own command, and createResponseListener handles their
            // answer on a separate path.
            int requestType = map.isSingleItem() ? map.getSingleCommand() : map.getListCommand();

            final Message request2 = new Message(true, requestType, map.getHandlerId());

            if (filterAttributes != null) {
              request2.add(new Attribute(Keys.FILTERS, filterAttributes));
            }

            // ORing with 5 sets bits 1 and 4 on every request, whatever flags the map asks for.
            request2.set(Keys.FLAGS, Integer.valueOf(map.getRequestFlags() | 5));


            // create event listener
            Request listener = new Request(request2);
            // The listener is bound to the current loadId; pages that arrive after a newer load
            // has started are dropped.
            listener.setListener(createResponseListener(request2, loadId));
            connection.enqueue(listener);

            // wait for items to be loaded
            final long limitTime = System.currentTimeMillis() + loaderDelay;
            // && binds tighter than ||, so the loop waits while pending, or while loading and the
            // deadline is still ahead. Example: loading with a 5000 ms delay and a response after
            // 300 ms waits about 5 s, while loading false exits as soon as pending clears. The
            // loop also exits when h() returns null.
            while ((pending || loading && limitTime >= System.currentTimeMillis()) && h() != null) {
              try {
                Thread.sleep(10);
              } catch (InterruptedException e) {
                // An interrupt does not end the wait; only the loop condition does.
                loadActive = false;
              }
            }

            // stop if a newer load replaced this thread
            if (!Thread.currentThread().equals(loadThread)) return;
          } while ((loading && NorlarixActivity.active));

          // Reached only when this worker was still the current one and the repeat condition
          // turned false.
          loadActive = false;
        }
      }
    });
    loadThread.start();

  }

  /**
   * Runs on the worker thread. It returns false without doing anything when h() returns null, and
   * returns true at once, with no request and no view change, for maps that are not filterable.
   */
  private boolean checkTooManyItems() {
    boolean itemsFound = false;

    if (h() == null) {
      return false;
    }

    final boolean show;

    if (!map.isFilterable()) {
      itemsFound = true;
    } else {
      Message req = new Message(true, 16646165, map.getHandlerId());

      if (filterAttributes != null) {
        req.set(Keys.FILTERS, filterAttributes);
      }

      // A blocking send whose response holds the record count for the current filter.
      Message response = connection.send(req);
      int itemsCount = response.get(150863892).getInt();
      // A filter set by the user always allows the list; otherwise the count must stay below
      // maxItems. Example: maxItems 1000, count 2500 and no filter give false; the same count with
      // a filter gives true.
      if (filterAttributes != null || itemsCount < getMap().getMaxItems()) {
        itemsFound = true;
      }
      // The result is copied into a final local because the UI runnable below needs it.
      show = itemsFound;
      h().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Allowed: the views go back to a loading state. Refused: the list and progress bar are
          // hidden and the user is asked for a narrower filter, naming the map and its first
          // filter field.
          if (show) {
            progressBar.setVisibility(View.VISIBLE);
            itemsFoundText.setText("");
            itemsFoundText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
          } else {
            progressBar.setVisibility(View.GONE);
            itemsFoundText.setText(Html.fromHtml("<small>There are too many " + map.getName().toLowerCase()
                + " to show them all.<br>Please specify more specific <b>" + map.getFilterFields().get(0).getName() + "</b> filter.</small>"));
            itemsFoundText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
          }
        }
      });
    }
    return itemsFound;
  }

  /**
   * Can be called from the worker or from response handlers because the view work is posted
   * through runOnUiThread. Nothing happens when h() returns null.
   */
  private void updateResultsText() {
    final Activity activity = h();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
          if (adapter.isEmpty()) {
            itemsFoundText.setVisibility(View.VISIBLE);
            itemsFoundText.setText("No items found");
          } else {
            itemsFoundText.setVisibility(View.GONE);
          }
          // The subtitle is written only in repeat mode. Example: adapter.a() is 3 and the total
          // is 10, so it shows "3 items out of 10"; 1 of 1 shows "1 item".
          if (loading) {
            int totalItemsCount = adapter.getTotalCount();
            int itemsCount = adapter.a();

            String text = itemsCount + " item";
            if (itemsCount != 1) {
              text += "s";
            }
            if (itemsCount != totalItemsCount) {
              text += " out of " + totalItemsCount;
            }
            getNorlarixActivity().getToolbar().setSubtitle(text);
          }
        }
      });
    }
  }

  /**
   * Adds one toolbar entry per map in the current map's group, only when that group holds more
   * than one map. An entry is titled by the map's title, falls back to its name, and is skipped
   * when both are empty.
   */
  private void buildToolbarMenu() {
    Toolbar toolbar = getNorlarixActivity().getToolbar();
    menu = toolbar.getMenu();
    ArrayList<NorlarixMap> subMaps = map.getGroup().getMaps();
    if (subMaps.size() > 1) {
      for (final NorlarixMap subMap : subMaps) {
        String title = subMap.getTitle();
        if (title.isEmpty()) {
          title = subMap.getName();
        }
        if (!title.isEmpty()) {
          menu.add(0, 0, 0, title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // Rows are cleared before setMap so the old map's rows do not linger while the new
              // map loads. The steps after it repeat the view setup's map-dependent work for the
              // new map.
              items.clear();
              adapter.clear();
              h().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressBar.setVisibility(View.VISIBLE);
                }
              });

              setMap(subMap);
              getNorlarixActivity().getToolbar().setTitle(subMap.getTitle());
              updateFab();
              updateFilterButton();
              toolsMenu.clear();
              buildToolsMenu();
              loadItems();

              return false;
            }
          });
        }
      }
    }
    toolbar.setTitle(map.getTitle());
    toolbar.setSubtitle("");
  }

  /**
   * Clears and refills the tools submenu from two sources: the map's tool maps, skipping hidden or
   * excluded ones, and its tool fields that resolve to a map and have no conditions. The type
   * string of each entry picks its click action.
   */
  private void buildToolsMenu() {
    toolsMenu.clear();

    ArrayList<NorlarixMap> list = getMap().getTools();
    // Visibility follows whether getTools returned anything, not how many entries were added. The
    // tool-field loop below can also turn it on.
    if (!list.isEmpty()) {
      toolsMenu.getItem().setVisible(true);
    } else {
      toolsMenu.getItem().setVisible(false);
    }
    for (final NorlarixMap item : list) {
      if (!item.isHidden() && !item.isExcluded()) {
        MenuItem menuItem = toolsMenu.add(item.getTitle());
        MenuItem.OnMenuItemClickListener listener = null;

        switch (item.getType()) {
          case "item":
            listener = getNorlarixActivity().createItemListener(item);
            break;
          case "action":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem view) {
                Bundle args = new Bundle();
                // Every fragment opened from this menu gets a bundle with cmap_id 0, passed
                // through g.
                args.putInt("cmap_id", 0);
                ActionFragment fragment = new ActionFragment();
                fragment.setMap(item);
                fragment.g(args);
                x transaction = h().e().a();
                transaction.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.b(R.id.content_frame, fragment);
                transaction.a((String) null);
                transaction.b();

                return true;
              }
            };


            break;
          case "doit":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem view) {
                DoitDialog dialog = new DoitDialog(getNorlarixActivity(), item);
                dialog.show();

                return true;
              }
            };
            break;
          case "query":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem view) {
                Bundle args = new Bundle();
                args.putInt("cmap_id", 0);
                QueryFragment fragment = new QueryFragment();
                fragment.g(args);
                fragment.setMap(item);
                x transaction = h().e().a();
                transaction.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.b(R.id.content_frame, fragment);
                transaction.a((String) null);
                transaction.b();

                return true;
              }
            };

            break;
        }
        // A type that matches no case leaves the listener null.
        menuItem.setOnMenuItemClickListener(listener);
      }
    }
    for (MapField mMapItem : getMap().getToolFields()) {
      // getToolMap can return null, and such fields are skipped together with fields that carry
      // conditions.
      final NorlarixMap item = getMap().getToolMap(mMapItem);
      if (item != null && mMapItem.getConditions().isEmpty()) {
        toolsMenu.getItem().setVisible(true);
        MenuItem menuItem = toolsMenu.add(item.getTitle());
        MenuItem.OnMenuItemClickListener listener = null;

        switch (item.getType()) {
          case "item":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem menuItem) {
                // The entry is built from the tool map; its id becomes the fragment's item id, and
                // a fresh entry of the same map becomes the fragment's entry.
                ListEntry entry = ListEntry.create(item);
                NorlarixMap map = entry.getMap();
                ItemFragment frag = new ItemFragment();
                frag.setMap(map);
                frag.setItemId(entry.getId());
                frag.setEntry(ListEntry.create(map));
                frag.setConnection(connection);
                x ft = j().a();
                ft.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.b(R.id.content_frame, frag);
                ft.a("item");
                ft.b();
                return true;
              }
            };
            break;
          case "action":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem menuItem) {
                Bundle args = new Bundle();
                args.putInt("cmap_id", 0);
                ActionFragment fragment = new ActionFragment();
                fragment.setMap(item);
                fragment.g(args);
                x transaction = getNorlarixActivity().e().a();
                transaction.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.b(R.id.content_frame, fragment);
                transaction.a((String) null);
                transaction.b();
                return true;
              }
            };
            break;
          case "map":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem menuItem) {
                // Replaces the current map and repeats the same switch sequence as the toolbar map
                // entries, ending with a new load.
                map = item;
                items.clear();
                adapter.clear();
                h().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                  }
                });

                setMap(map);
                getNorlarixActivity().getToolbar().setTitle(map.getTitle());
                updateFab();
                updateFilterButton();
                toolsMenu.clear();
                buildToolsMenu();
                loadItems();
                return false;
              }
            };

            break;
          case "query":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem view) {
                Bundle args = new Bundle();
                args.putInt("cmap_id", 0);
                QueryFragment fragment = new QueryFragment();
                fragment.g(args);
                fragment.setMap(item);
                x transaction = h().e().a();
                transaction.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.b(R.id.content_frame, fragment);
                transaction.a((String) null);
                transaction.b();

                return true;
              }
            };

            break;
          case "doit":
            listener = new MenuItem.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem view) {
                DoitDialog dialog = new DoitDialog(getNorlarixActivity(), item);
                dialog.show();

                return true;
              }
            };
            break;
        }
        menuItem.setOnMenuItemClickListener(listener);
      }
    }
  }

  /**
   * Builds the handler for one page of a request. The reqId passed in decides whether the page
   * still belongs to the current load.
   */
  private Request.ResponseListener createResponseListener(final Message request, final int reqId) {
    return new Request.ResponseListener() {
      @Override
      public void onResponse(Message response) {
        // A single-item response is the record itself. It replaces the one row and keeps that
        // row's expanded and checked state.
        if (map.isSingleItem()) {
          ListEntry entry = ListEntry.fromMessage(response, map, true);
          if (!adapter.isEmpty()) {
            ListItem oldEntry = adapter.getItem(0);
            entry.restoreState(oldEntry.isExpanded(), oldEntry.isChecked());
            adapter.clear();
          }
          ListItem newEntry = new ListItem(entry);
          adapter.add(newEntry);

          updateResultsText();

          pending = false;
        } else {
          if (response.getItems() != null) {
            int tag = response.get(Keys.TAG).getInt();
            // Rows already shown are matched by id, so a reload keeps each row's expanded and
            // checked state.
            ArrayList<ListItem> oldItems = adapter.getItems();
            // A replaced load writes into a throwaway list, so its pages never reach items.
            ArrayList<ListItem> target = reqId == loadId ? items : new ArrayList<ListItem>();

            for (Message item : response.getItems()) {
              ListEntry entry = ListEntry.fromMessage(item, map, true);
              if (entry != null) {
                for (ListItem oldEntry : oldItems) {
                  if (oldEntry.getId() == entry.getId()) {
                    entry.restoreState(oldEntry.isExpanded(), oldEntry.isChecked());
                    break;
                  }
                }
                ListItem newEntry = new ListItem(entry);
                target.add(newEntry);
                newEntry.getEntry().setStatus(1L);
              }
            }

            if (reqId != loadId) {
              target.clear();
            } else {

              // more items follow, request the next part
              if (tag != 0 && tag != -1) {
                // Example: tag 57 re-sends the same request with tag 57, and a new listener takes
                // the next page. A tag of 0 or -1 marks the last page.
                request.setTag(tag);
                Request req2 = new Request(request);
                req2.setListener(createResponseListener(request, loadId));
                connection.enqueue(req2);
              }

              // The pending check makes sure the final page is finished only once per pass. It
              // reverses the rows for reversed maps, then sorts them and hands them to the
              // adapter.
              if ((tag == 0 || tag == -1) && pending) {

                if (map.isReversed()) {
                  Collections.reverse(items);
                }
                sortItems(items);

                updateResultsText();

                pending = false;
              }
            }
          }
        }
      }
    };
  }

  /**
   * Replaces the content frame with an ItemFragment for the given entry. The item id is -1 and the
   * fragment shares this fragment's connection.
   */
  private void openItem(ListEntry entry) {
    ItemFragment itemFragment = new ItemFragment();
    itemFragment.setMap(entry.getMap());
    itemFragment.setItemId(-1);
    itemFragment.setEntry(entry);
    itemFragment.setConnection(connection);
    x ft = j().a();
    ft.a(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
    ft.b(R.id.content_frame, itemFragment);
    ft.a("item");
    ft.b();
  }

  /**
   * Puts each child row directly after its parent and hands the result to the adapter, emptying
   * the list passed in. Rows that are null or don't belong to the map are dropped.
   */
  private void sortItems(ArrayList<ListItem> items) {
    ArrayList<ListItem> sortedItems = new ArrayList<>();
    ArrayList<ListItem> hierarchicalItems = new ArrayList<>();

    // move hierarchical items
    for (ListItem entry : items) {
      if (entry == null) {
        continue;
      }
      if (!entry.getEntry().belongsTo(map)) {
        continue;
      }
      // A row with parents is held back only when its parent id appears in the list; otherwise it
      // is kept in input order as a root row.
      if (!entry.getEntry().getParents().isEmpty()) {
        // find parent entry
        int parentId = entry.getParentId();
        boolean foundupstream = false;
        for (ListItem fentry : items) {
          if (fentry.getId() == parentId) {
            foundupstream = true;
            break;
          }
        }
        if (foundupstream) {       // found upstream entry
          hierarchicalItems.add(entry);
        } else {                  // possibly invalid entry
          sortedItems.add(entry);
        }
      } else {                    // no depends field
        sortedItems.add(entry);
      }
    }
    // The placement rounds end when nothing is left or when the number of unplaced rows has failed
    // to change three times in a row. Rows still unplaced are appended at the end.
    int iteration = 0;
    int lastSize = 0;
    int iItems = hierarchicalItems.size();
    while (iItems > 0 && iteration < 3) {

      if (lastSize == hierarchicalItems.size()) {
        iteration++;
      } else {
        iteration = 0;
      }

      ArrayList<ListItem> foundItems = new ArrayList<>();

      lastSize = hierarchicalItems.size();
      // Example: A(1), B(parent 1), C(parent 2). B lands after A with A's level plus one. C then
      // finds B in the same round and lands after it one level deeper.
      for (ListItem hItem : hierarchicalItems) {
        for (int i = 0; i < sortedItems.size(); i++) {
          ListItem sItem = sortedItems.get(i);
          if (sItem.getId() == Integer.valueOf(hItem.getParentId())) {
            hItem.setLevel(sItem.getLevel() + 1);
            // Inserting right after the parent means a sibling placed later appears before one
            // placed earlier.
            sortedItems.add(i + 1, hItem);
            foundItems.add(hItem);
            break;
          }
        }
      }

      for (ListItem fItem : foundItems) {
        hierarchicalItems.remove(fItem);
      }

      iItems = hierarchicalItems.size();
    }
    for (ListItem eItem : hierarchicalItems) {
      sortedItems.add(eItem);
    }

    items.clear();
    adapter.setItems(sortedItems);
  }


  public NorlarixMap getMap() {
    return map;
  }

  /**
   * Clearing both flags makes a waiting worker leave its wait loop and skip any further pass.
   */
  public void resetLoading() {
    loading = false;
    pending = false;
  }

  /**
   * Inflates the layout and wires the views, adapter, touch helper and toolbar items, without
   * starting a load. The order matters: the adapter needs map and connection, updateFilterButton
   * needs filterMenuItem, and buildToolsMenu needs toolsMenu.
   */
  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_general_list, container, false);

    itemsFoundText = (TextView)root.findViewById(R.id.itemsFound);
    progressBar = (ProgressBar) root.findViewById(R.id.loading_items);
    fab = (FloatingActionButton) root.findViewById(R.id.fab);

    // set as loading to not prompt user immediately
    progressBar.setVisibility(View.VISIBLE);

    // initiate menu
    menu = getNorlarixActivity().getToolbar().getMenu();
    // The toolbar menu is cleared so entries left from another screen do not remain next to this
    // screen's items.
    menu.clear();

    recyclerView = (RecyclerView) root.findViewById(R.id.listView);
    filterContainer = (LinearLayout) root.findViewById(R.id.filterContainer);
    filters = (LinearLayout) root.findViewById(R.id.filters);
    filterButton = (Button) root.findViewById(R.id.filterButton);
    searchView = (SearchView) root.findViewById(R.id.searchView);
    // Query text is handled by a_ and b, and both filter the adapter.
    searchView.setOnQueryTextListener(GeneralListFragment2.this);

    recyclerView.setHasFixedSize(true);
    LinearLayoutManagerWrapper llm = new LinearLayoutManagerWrapper(h(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(llm);
    recyclerView.setVisibility(View.VISIBLE);

    items.clear();

    adapter = new ItemListAdapter(this, connection, map);
    recyclerView.setAdapter(adapter);
    ItemTouchCallback callback = new ItemTouchCallback(adapter);
    this.itemTouchHelper = new ItemTouchHelper(callback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
    recyclerView.setVisibility(View.VISIBLE);
    itemsFoundText.setVisibility(View.GONE);

    buildToolbarMenu();

    updateFab();

    // add search button
    MenuItem searchMenuItem = menu.add("Search");
    searchMenuItem.setIcon(R.drawable.ic_search_white_24px);
    r.a(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        itemsFoundText.setVisibility(View.GONE);
        if (searchView.getVisibility() == View.VISIBLE) {
          searchView.setVisibility(View.GONE);
        } else {
          searchView.setVisibility(View.VISIBLE);
        }
        return false;
      }
    });

    // add details button
    final MenuItem detailsItem = menu.add("Details");
    detailsItem.setIcon(R.drawable.ic_chevron_down_white_24px);
    r.a(detailsItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    detailsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // The icon shows the new state: chevron down after collapsing and chevron up after
        // expanding.
        final boolean expandAll = adapter.isExpandAll();
        adapter.setExpandAll(!expandAll);
        h().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (expandAll) {
              detailsItem.setIcon(R.drawable.ic_chevron_down_white_24px);
            } else {
              detailsItem.setIcon(R.drawable.ic_chevron_up_white_24dp);
            }
            adapter.f();
          }
        });
        return false;
      }
    });

    // add filter button
    filterMenuItem = menu.add("Filter");
    filterMenuItem.setIcon(R.drawable.ic_filter_list_white_24px);
    r.a(filterMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (filterContainer.getVisibility() == View.VISIBLE) {
          filterContainer.setVisibility(View.GONE);
        } else {
          filterContainer.setVisibility(View.VISIBLE);
        }
        return false;
      }
    });

    // add tools button
    toolsMenu = menu.addSubMenu(0, 0, 0, R.string.tools).setIcon(R.drawable.ic_build_white_24px);
    r.a(toolsMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
    toolsMenu.getItem().setVisible(false);

    updateFilterButton();

    // Dragging is enabled only for sortable maps that are not read-only.
    boolean swappable = map.isSortable() && !map.isReadOnly();
    if (swappable) {
      callback.setDragEnabled(true);
    }

    connection.resume();

    itemsFoundText.setVisibility(View.GONE);

    buildToolsMenu();

    return root;
  }

  public NorlarixActivity getNorlarixActivity() {
    return (NorlarixActivity)h();
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);

    d(true);

    // A missing map or connection is only logged here.
    if (connection == null || map == null) {
      Log.e("TikApp", "Connection or map not available");
    }
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void setMap(NorlarixMap map) {
    this.map = map;
  }

  @Override
  public boolean a_(String text) {
    adapter.setFilter(text);
    return false;
  }

  @Override
  public boolean b(String text) {
    adapter.setFilter(text);
    return false;
  }

  /**
   * Clearing loading stops a repeating worker after its current pass.
   */
  @Override
  public void d() {
    loading = false;
    super.d();
  }


  /**
   * Removes the live subscription, sends the same message as the teardown in loadItems, stops
   * repeating and clears the toolbar menu.
   */
  @Override
  public void e() {
    if (subscription != null) {
      Message request = new Message(false, 16646163, map.getHandlerId());
      connection.removeSubscription(subscription);
      connection.send(request);
    }
    loading = false;
    if (menu != null) {
      menu.clear();
    }
    super.e();
  }

  /**
   * Starts a fresh load on every call, and shows the search view again when a filter text is still
   * set.
   */
  @Override
  public void o() {
    loadItems();
    if (adapter.getFilter().length() > 0) {
      searchView.setVisibility(View.VISIBLE);
    }
    super.o();
  }

  @Override
  public void p() {
    // Clearing loading stops a repeating worker after its current pass.
    loading = false;
    super.p();
  }

  /**
   * A LinearLayoutManager subclass whose only change is that c() returns false.
   */
  public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    public LinearLayoutManagerWrapper(Context context) {
      super(context);
    }

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
    }

    public LinearLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean c() {
      return false;
    }
  }
}
