/*
 * Builds and binds the router dashboard list shown in a RecyclerView. rebuildItems reads the host
 * fragment's router data to decide which cards apply, adds each card under a numeric sort key,
 * filters it through Router.packageList and then sorts by key. Each card's ItemType ordinal is
 * also its RecyclerView view type: onCreateViewHolder picks a layout and holder class from it, and
 * bindItem fills the holder and sets its click handler. Interface cards carry a router Message
 * payload, are added through addDataItem and survive rebuilds. Clicks open fragments through the
 * host activity, show dialogs, or send PendingRequests over the activity's connection, so host
 * must be set before any rebuild or bind.
 */
package app.dashboard;

import com.garlevan.android.tikapp.R;

import app.queue.FirmwareVersion;

import app.ui.ApConfigFragment;
import app.ui.WlanSetupFragment;

import app.codes.CodeTableB;
import app.codes.CodeTableC;
import app.codes.EventCodes;
import nova.NovaDetect;
import app.codes.NovaValue;
import app.codes.ObjectIds;

import app.files.FileManagerFragment;
import app.files.MessageListFragment;

import app.holders.AddressItemHolder;
import app.holders.BaseRowHolder;
import app.holders.DeviceHolder;
import app.holders.SystemInfoHolder;
import app.holders.TrafficViewHolder;
import app.holders.TwoLineViewHolder;

import app.tools.RouterFragment;
import app.tools.ToolsFragment;

import app.resources.AttrIds;
import app.resources.ColorIds;

import app.menu.ConfigGroup;
import app.menu.filter.Router;
import app.menu.message.Message;
import app.menu.message.MsgField;
import app.menu.message.PendingRequest;

import app.cellular.SimSettingsFragment;

import app.queue2.UserListFragment;

import app.status.StatusPageFragment;

import app.lte.LteApnFragment;

import app.quicksetup.QuickSetupFragment;

import app.nat.PortForwardFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.garlevan.android.tikapp.services.ConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DashboardAdapter extends RecyclerView.Adapter {
    /**
     * Each entry pairs a sort key with its card. The key only orders the list through sortItems
     * and is not an adapter position; adapter positions index this list directly. addItem,
     * removeItem and sortItems change the list without calling any notify method, so a visible
     * RecyclerView needs one afterwards.
     */
    ArrayList<Pair<Integer, Item>> items = new ArrayList<>();
    /**
     * Orders pairs by their Integer key, ascending, by subtracting the keys. Collections.sort is
     * stable, so cards that share a key keep the order in which they were added.
     */
    public class PositionComparator implements Comparator {
        public int compareByKey(Pair a, Pair b) {
            return (int)a.first - (int)b.first;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // This is a raw Comparator, so both arguments are cast to Pair and their first values
            // to int; any other element type throws ClassCastException.
            return compareByKey( (Pair)o1, (Pair)o2);
        }
    }

    /**
     * Each ordinal is used in three places: as the RecyclerView view type, as the value looked up
     * in Router.packageList by addItemFiltered, and as the index into values() in
     * onCreateViewHolder. Inserting or reordering constants shifts the ordinals and so changes
     * which cards the package list hides. Appending a new constant keeps the existing ordinals.
     */
    public enum ItemType {
        GENERIC,
        TITLE,
        STATUS,
        IMPORTANT,
        UPDATE,
        FWUPDATE,
        INTERFACE,
        QUICKSET,
        INTERNET,
        ZALRIFEN,
        ADVTOOLS,
        TRAFFIC,
        PORTFWD,
        HOTSPOT,
        FILEMAN,
        CAPSWLAN,
        STATUS_PAGE,
        ESIM
    }

    /**
     * One dashboard card. Only GENERIC cards take their text, icon and click listener from title,
     * subtitle, iconRes and clickListener when bound. Every other type builds its text and
     * handlers in bindItem, and INTERFACE cards read their values from payload.
     */
    public static class Item
    {
        public ItemType type = ItemType.GENERIC;
        /**
         * -1 means no icon; bindItem hides the left image of a GENERIC card that has this value.
         */
        public int iconRes = -1;
        public String title = "";
        public String subtitle = "";
        public View.OnClickListener clickListener = null;
        /**
         * Cards other than INTERFACE keep this empty Message. removeItem still compares its index,
         * and FWUPDATE reads a flag from it.
         */
        public Message payload = new Message();
        boolean expanded = false;



        public Item(ItemType t)
        {
            type = t;
        }

        /**
         * Used by addDataItem to wrap a router record as an INTERFACE card.
         */
        Item(ItemType t, Message payload) {
            type = t;
            this.payload = payload;
        }
    }

    /**
     * Source of everything a bind or click needs: router data, the activity and its connection,
     * interface names, addresses and counters, and strings. It stays null after the no-argument
     * constructor, and rebuildItems and bindItem both dereference it.
     */
    RouterFragment host = null;

    /**
     * Leaves the list empty and host null. Cards appear only after host is assigned and
     * rebuildItems runs.
     */
    public DashboardAdapter() {

    }



    /**
     * Recomputes the fixed cards from the current router data. Interface cards stay in place, and
     * the new fixed cards are appended after them before the final sort. The view is not notified
     * here.
     */
    public void rebuildItems()
    {
        // The interface rows stay: RouterFragment.reloadAdapter renews them after a rebuild.
        items.removeIf(item -> item.second.type != ItemType.INTERFACE);

        Router router = host.getNorlarixActivity().routerData();

        // QUICKSET needs all three of these: isRbd25 false or feature 3 present, feature 0
        // present, and QuickSetupFragment reporting support for this router.
        if (!router.isRbd25() || router.hasFeature(3))
        {
            if (router.hasFeature(0))
            {
                if (QuickSetupFragment.Companion.isSupported(router))
                    addItem(110, new Item(ItemType.QUICKSET));
            }
        }



        addItem(101, new Item(ItemType.STATUS));
        // STATUS_PAGE appears when the router has any bindings or a non-empty status name. When
        // the name is empty, bindItem titles the card with the default status page string.
        if (!router.getBindings().isEmpty() || !router.getStatusName().isEmpty())
        {
            addItem(102, new Item(ItemType.STATUS_PAGE));
        }


        // INTERNET and TRAFFIC share feature 1, so the address card and the traffic table always
        // appear together.
        if (router.hasFeature(1))
        {
            addItem(200,new Item(ItemType.INTERNET));
            addItem(201,new Item(ItemType.TRAFFIC));
        }

        if (router.hasFeature(2))
        {
            addItem(600,new Item(ItemType.ZALRIFEN));
        }

        addItem(800,new Item(ItemType.PORTFWD));

        // ESIM depends on needsStorageAccess and CAPSWLAN on isRbd25. The QUICKSET check above
        // also tests isRbd25, so on those routers QUICKSET additionally needs feature 3.
        if (router.needsStorageAccess())
        {
            addItem(401, new Item(ItemType.ESIM));
        }

        if (router.isRbd25())
        {
            addItem(400,new Item(ItemType.CAPSWLAN));
        }

        // UPDATE is added when versionNewerThanFixed is true. It is bound with
        // host.getUpdateNotice and opens the reboot dialog.
        if (router.versionNewerThanFixed())
        {
            addItem(300,new Item(ItemType.UPDATE));
        }

        addItem(500,new Item(ItemType.FILEMAN));

        addItem(700,new Item(ItemType.HOTSPOT));

        // IMPORTANT is added when Router.fixedVersion is newer than the running version, unless
        // the running version shares major and minor with previousFixedVersion and has a patch at
        // least as high. Example with previousFixedVersion 1.4.2 and a newer fixedVersion: 1.4.5
        // passes all three checks and gets no card, 1.3.9 fails sameMinor and gets one, and 1.4.1
        // fails patchEnough and gets one.
        FirmwareVersion cur = router.version;
        FirmwareVersion prev = Router.previousFixedVersion;
        if (Router.fixedVersion.isNewerThan(cur))
        {
            boolean sameMajor = cur.getMajor() == prev.getMajor();
            boolean sameMinor = cur.getMinor() == prev.getMinor();
            boolean patchEnough = cur.getPatch() >= prev.getPatch();
            if (!sameMajor || !sameMinor || !patchEnough)
                addItem(120,new Item(ItemType.IMPORTANT));
        }

        // ADVTOOLS depends on isFlag7. addItemFiltered never hides this type, so the package list
        // cannot remove it.
        if (router.isFlag7())
        {
            addItem(900, new Item(ItemType.ADVTOOLS));
        }

        // Items are added in feature order, not display order, so sorting is required. The
        // resulting order is STATUS 101, STATUS_PAGE 102, QUICKSET 110, IMPORTANT 120, INTERNET
        // 200, TRAFFIC 201, UPDATE 300, CAPSWLAN 400, ESIM 401, FILEMAN 500, ZALRIFEN 600,
        // HOTSPOT 700, PORTFWD 800, ADVTOOLS 900.
        sortItems();
    }

    /**
     * host is stored before rebuildItems runs, because rebuildItems reads router data through it.
     */
    public DashboardAdapter(RouterFragment host) {
        super();

        this.host = host;
        rebuildItems();
    }



    /**
     * Sorts in place by key, so every card can move to a new position; views bound earlier are
     * stale until the adapter is notified.
     */
    public void sortItems()
    {
        Collections.sort(items, new PositionComparator());
    }

    /**
     * Adds the card subject to the package list check. Call addItemFiltered with forceShow true to
     * bypass that check.
     */
    public void addItem(int position, Item item)
    {
        addItemFiltered(position, item, false);
    }

    /**
     * The id becomes the sort key, so interface cards land among the fixed cards by their ids.
     * They pass the same package list check under the INTERFACE ordinal, so every interface card
     * is dropped while that ordinal is listed.
     */
    public void addDataItem(int id, Message payload) {
        Item it =new Item(ItemType.INTERFACE,payload);
        addItem(id, it);
    }


    /**
     * Unless forceShow is set, ADVTOOLS and TITLE always pass. Any other type is kept only when
     * "listed in Router.packageList" equals "is HOTSPOT". Example: if the list holds the HOTSPOT
     * and FILEMAN ordinals, HOTSPOT is kept, FILEMAN is dropped and PORTFWD is kept. With an empty
     * list, HOTSPOT is the one type dropped. Nothing checks for duplicates, so a repeated call
     * adds a second card.
     */
    public void addItemFiltered(int position, Item item, boolean forceShow)
    {
        if (!forceShow)
        {
            int typeInd = item.type.ordinal();
            if (typeInd != ItemType.ADVTOOLS.ordinal() && typeInd != ItemType.TITLE.ordinal())
            {
                // the package list hides listed items, except the hotspot which it enables
                boolean isHotspot = typeInd == ItemType.HOTSPOT.ordinal();
                boolean packageListRequired = Router.packageList.contains(typeInd);
                if (packageListRequired != isHotspot)
                    return;
            }
        }
        items.add(new Pair<Integer, Item>(position, item));

    }



    /**
     * Returns the adapter's own list, not a copy. Adding or removing cards while iterating the
     * result throws ConcurrentModificationException.
     */
    public Iterable<Pair<Integer, Item>> getItems()
    {
        return items;
    }

    /**
     * The view type is the card's ItemType ordinal. RecyclerView reuses a holder only for the same
     * view type, so the type stored in a holder matches the type of the card it is bound to.
     */
    @Override
    public int getItemViewType(int position) {
        Pair<Integer, Item> obj = items.get(position);
        return obj.second.type.ordinal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * TITLE, STATUS, INTERNET and TRAFFIC get their own layouts and holder classes. Every other
     * type, INTERFACE included, uses the two-line layout. Each holder stores the ItemType it was
     * built for, and bindItem dispatches on that stored type.
     */
    @Override
    public BaseRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemType type = ItemType.values()[viewType];

        switch (type){

            case TITLE: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.device_item_title, parent, false);

                return new DeviceHolder(v,type);
            }
            case QUICKSET:
            case GENERIC:
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.dashitem_twoline, parent, false);

                return new TwoLineViewHolder(v,type);
            }

            case STATUS:{
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.dashitem_cpuinfo, parent, false);
                return new SystemInfoHolder(v,type);
            }
            case INTERNET: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.dashitem_addresses, parent, false);
                return new AddressItemHolder(v,type);
            }
            case TRAFFIC: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.dashitem_traffic, parent, false);
                return new TrafficViewHolder(v,type);
            }

            default:
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.dashitem_twoline, parent, false);

                return new TwoLineViewHolder(v,type);
            }

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Every holder created by onCreateViewHolder is a BaseRowHolder, so this cast holds for
        // holders from this adapter.
        BaseRowHolder pret = (BaseRowHolder)holder;
        bindItem(pret, position);
    }

    /**
     * Removes the first card whose payload index equals msgId and stops. The break right after
     * remove ends the for-each loop, so its iterator is not advanced over the changed list.
     * Nothing happens when no payload matches, and the view is not notified.
     */
    public void removeItem(int msgId) {

        int i = 0;
        for (Pair<Integer, Item> listItem : items) {
            if (listItem.second.payload.getIndex() == msgId) {
                items.remove(i);
                break;
            }
            i++;
        }

    }

    /**
     * Dispatches on the holder's stored type and reads the card at position. Each case sets its
     * texts and images and replaces the row's click listener, because a recycled holder still
     * carries the views and listener of its previous card. INTERFACE returns from inside its
     * nested switch instead of reaching the outer break.
     */
    public void bindItem(BaseRowHolder holder, int position)
    {
        ItemType type = holder.getType();
        Pair<Integer, Item> obj = items.get(position);
        switch (type)
        {

            // Warning card. The title comes from Router.upgradeWarning, the subtitle names both
            // fixed versions, and the warning color tints both texts and the icon.
            case IMPORTANT: {
                TwoLineViewHolder v = (TwoLineViewHolder)holder;

                v.getLine1View().setText(Router.upgradeWarning);
                String subtitle = host.getString(R.string.dash_fw_mandatory_upgrade_howto, Router.fixedVersion.toString(), Router.previousFixedVersion.toString());
                v.getLine2View().setText(subtitle);
                v.getRightImageView().setVisibility(View.GONE);
                v.getLeftImageView().setImageResource(R.drawable.infowarn2);

                int tc = ContextCompat.getColor(v.getHeader2().getContext(), ColorIds.colorL);
                v.getLine1View().setTextColor(tc);
                v.getLine2View().setTextColor(tc);
                v.getLeftImageView().setColorFilter(tc, PorterDuff.Mode.SRC_IN);


                // A tap shows Router.blogUrl as the dialog text; the positive button opens that
                // URL with an ACTION_VIEW intent started from the host fragment.
                v.getHeader2().setOnClickListener(new View.OnClickListener()
                {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          AlertDialog.Builder alertDialog = new AlertDialog.Builder(host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                          alertDialog.setTitle(R.string.dash_fw_mandatory_upgrade_howto_title);
                                                          alertDialog.setMessage(Router.blogUrl);

                                                          alertDialog.setPositiveButton(R.string.dash_fw_mandatory_upgrade_howto_url_view, new DialogInterface.OnClickListener() {
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Router.blogUrl));
                                                                  host.startActivity(i);
                                                              }
                                                          });
                                                          alertDialog.setNegativeButton(R.string.dash_fw_mandatory_upgrade_howto_url_cancel, null);


                                                          // Showing Alert Message
                                                          alertDialog.show();
                                                      }
                                                  });


                break;
            }

            case STATUS_PAGE:{
                String statusName = host.getNorlarixActivity().routerData().getStatusName();

                if (statusName.isEmpty())
                    statusName = host.getNorlarixActivity().getString(R.string.dash_status_page);

                TwoLineViewHolder v = (TwoLineViewHolder)holder;
                v.getLine1View().setText(statusName);
                v.getLine2View().setText(R.string.dash_status_page_sub);
                v.getLeftImageView().setImageResource(R.drawable.dashtraffic);
                // The click goes through the static handleStatusClick, which pushes
                // StatusPageFragment.
                v.getHeader2().setOnClickListener(new View.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(View v)
                                                          {
                                                              handleStatusClick(DashboardAdapter.this);
                                                          }
                                                      }
                );


                break;
            }

            case ADVTOOLS: {
                TwoLineViewHolder v = (TwoLineViewHolder)holder;
                v.getLine1View().setText(R.string.dash_adv_tools);
                String subtitle = host.getString(R.string.dash_adv_tools_sub);
                v.getLine2View().setText(subtitle);
                v.getRightImageView().setVisibility(View.GONE);
                v.getLeftImageView().setImageResource(R.drawable.uptools);

                // Pushes ToolsFragment into content_frame with the shared slide animations. The
                // back stack entry lets Back return to the dashboard.
                v.getHeader2().setOnClickListener(new View.OnClickListener()
                {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          ToolsFragment toolsFragment = new ToolsFragment();
                                                          FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                          FragmentTransaction ft = fm.beginTransaction();
                                                          ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                          ft.replace(R.id.content_frame, toolsFragment);
                                                          ft.addToBackStack(null);
                                                          ft.commit();
                                                      }
                                                  });


                break;
            }

        case INTERNET:{
            AddressItemHolder v = (AddressItemHolder) holder;
            ConnectionService.Companion aux = ConnectionService.Companion;
            // The detect stat kept by ConnectionService picks the state: "disabled", "detected",
            // or "check" or "enabled-checking" for checking. Any other value, including the empty
            // default, falls to the failed branch.
            String detect = aux.getStat("detect", "");
            String detmode = aux.getStat("detmode", "");
            final boolean disabled = detect.equals("disabled");
            boolean success = detect.equals("detected");
            boolean checking = detect.equals("check") || detect.equals("enabled-checking");
            if (disabled) {
                v.getStatusView().setTextColor(ContextCompat.getColor(host.getNorlarixActivity(), ColorIds.colorB));
                v.getStatusView().setText(R.string.network_detection_disabled);
                v.getAddressView().setText("");
                v.getAddressView().setVisibility(View.GONE);
            } else {
                // Builds a comma-separated list of names for the status text and one address line
                // per interface. Names prefix the address lines only when there is more than one
                // interface. For example, names wan and lte give "wan, lte" and "wan: <addr>\nlte:
                // <addr>\n"; a single interface gives just "<addr>\n".
                StringBuilder addresses = new StringBuilder();
                StringBuilder ifaceNames = new StringBuilder();
                int size = host.getInterfaceNames().size();
                for (int i = 0; i < size; i++) {
                    int key = host.getInterfaceNames().keyAt(i);
                    String iname = host.getInterfaceNames().get(key);
                    if (ifaceNames.length() > 0)
                        ifaceNames.append(", ");
                    ifaceNames.append(iname);
                    if (size > 1) {
                        addresses.append(iname);
                        addresses.append(": ");
                    }
                    addresses.append(host.getInterfaceAddresses(key));
                    addresses.append("\n");
                }

                // A detected network shows the addresses, trimmed of the final newline. detmode
                // "internet" selects the connected color and string; any other mode selects the
                // LAN-only variant.
                if (success) {
                    if (detmode.equals("internet")) {
                        v.getStatusView().setTextColor(ContextCompat.getColor(host.getNorlarixActivity(), ColorIds.colorA));
                        v.getStatusView().setText(host.getString(R.string.network_detection_connected, ifaceNames.toString()));
                    }else{
                        v.getStatusView().setTextColor(ContextCompat.getColor(host.getNorlarixActivity(), ColorIds.colorExtC));
                        v.getStatusView().setText(host.getString(R.string.network_detection_connected_lan, ifaceNames.toString()));
                    }
                    v.getAddressView().setText(addresses.toString().trim());
                    v.getAddressView().setVisibility(View.VISIBLE);
                } else if (checking) {
                    v.getStatusView().setTextColor(ContextCompat.getColor(host.getNorlarixActivity(), ColorIds.colorB));
                    v.getStatusView().setText(R.string.network_detection_checking);
                    v.getAddressView().setText("");
                    v.getAddressView().setVisibility(View.GONE);
                } else // failed
                {
                    v.getStatusView().setTextColor(ContextCompat.getColor(host.getNorlarixActivity(), ColorIds.colorExtC));
                    v.getStatusView().setText(R.string.network_detection_failed);
                    v.getAddressView().setText("");
                    v.getAddressView().setVisibility(View.GONE);
                }
            }


            // disabled is captured when the row is bound, so a tap offers enabling or disabling
            // according to the state at the last bind, not the current stat.
            v.getHeader2().setOnClickListener(new View.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          if (disabled) {
                                                              AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                                                      host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                              alertDialog.setTitle(R.string.network_detection_enable_question_title);
                                                              alertDialog.setMessage(R.string.network_detection_enable_question_text);
                                                              alertDialog.setPositiveButton("Yes",
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {
                                                                              // The enable and disable requests share the same
                                                                              // message shape and differ only in the value written
                                                                              // to NovaDetect.STATUS. Both set the local detect
                                                                              // stat at once, before any reply, so the next bind
                                                                              // already shows the new state.
                                                                              Message m = new Message(true, 16646158, new int[]{132, 1});
                                                                              m.setField(NovaDetect.STATUS, 33554432);
                                                                              PendingRequest pr = new PendingRequest(m);
                                                                              pr.setCallback(new PendingRequest.Callback() {
                                                                                  @Override
                                                                                  public void onMessage(Message msg) {
                                                                                      // The reply triggers a new interface request so that
                                                                                      // the interface list follows the changed detection.
                                                                                      host.requestRouterInterfaces();
                                                                                  }
                                                                              });
                                                                              host.getNorlarixActivity().getConnection().sendRequest(pr);
                                                                              aux.putStat("detects", "0");
                                                                              aux.putStat("detect", "enabled");
                                                                          }
                                                                      });

                                                              alertDialog.setNegativeButton("No",
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {

                                                                          }
                                                                      });
                                                              alertDialog.show();
                                                          } else {
                                                              AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                                                      host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                              alertDialog.setTitle(R.string.network_detection_disable_question_title);

                                                              alertDialog.setMessage(R.string.network_detection_disable_question_text);
                                                              alertDialog.setPositiveButton("Yes",
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {
                                                                              Message m = new Message(true, 16646158, new int[]{132, 1});
                                                                              m.setField(NovaDetect.STATUS, 33554433);
                                                                              PendingRequest pr = new PendingRequest(m);
                                                                              pr.setCallback(new PendingRequest.Callback() {
                                                                                  @Override
                                                                                  public void onMessage(Message msg) {
                                                                                      // Disabling clears the cached interfaces before
                                                                                      // requesting new ones, so old entries are gone even
                                                                                      // before the new request answers.
                                                                                      host.getRouterInterfaces().clear();
                                                                                      host.requestRouterInterfaces();
                                                                                  }
                                                                              });
                                                                              host.getNorlarixActivity().getConnection().sendRequest(pr);
                                                                              aux.putStat("detects", "0");
                                                                              aux.putStat("detect", "disabled");
                                                                          }
                                                                      });

                                                              alertDialog.setNegativeButton("No",
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {

                                                                          }
                                                                      });
                                                              alertDialog.show();
                                                          }
                                                      }
                                                  }
            );

            break;
        }
        case QUICKSET: {
            TwoLineViewHolder v = (TwoLineViewHolder)holder;
            v.getLine1View().setText(R.string.dash_quick_set);
            v.getLine2View().setText(R.string.dash_quick_set_sub);
            v.getLeftImageView().setImageResource(R.drawable.upn0);
            v.getHeader2().setOnClickListener(new View.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(View v)
                                                          {
                                                              // Quick setup opens only when isFlag7 is set;
                                                              // otherwise a short toast shows the
                                                              // quick_set_new_rules text.
                                                              if (host.getNorlarixActivity().routerData().isFlag7())
                                                              {
                                                                  QuickSetupFragment actionSheetFragment = new QuickSetupFragment();
                                                                  actionSheetFragment.setWbVc(host.getNorlarixActivity());

                                                                  // sendConfiguration must return true before the
                                                                  // fragment is pushed under the back stack name "qs".
                                                                  // When it returns false, a long toast reports
                                                                  // missing configuration data and the dashboard
                                                                  // stays.
                                                                  if (actionSheetFragment.sendConfiguration())
                                                                  {
                                                                      FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                                      FragmentTransaction ft = fm.beginTransaction();
                                                                      ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                                      ft.replace(R.id.content_frame, actionSheetFragment);
                                                                      ft.addToBackStack("qs");
                                                                      ft.commit();
                                                                  }
                                                                  else
                                                                  {
                                                                      host.getNorlarixActivity().runOnUiThread(new Runnable
                                                                              () {
                                                                          @Override
                                                                          public void run() {

                                                                              Toast.makeText(host.getNorlarixActivity(), R.string.quick_set_no_cfg_data, Toast.LENGTH_LONG).show();
                                                                          }
                                                                      });

                                                                  }
                                                              }
                                                              else
                                                              {
                                                                  Toast.makeText(host.getNorlarixActivity(), R.string.quick_set_new_rules, Toast.LENGTH_SHORT).show();
                                                              }
                                                          }
                                                      }
            );
            break;
        }
        case STATUS: {
            SystemInfoHolder infoHolder = (SystemInfoHolder) holder;
            ConnectionService.Companion aux = ConnectionService.Companion;
            // Shows the cpu, memory, uptime and version stats; a stat not yet received shows as
            // empty text.
            infoHolder.getCpuView().setText(aux.getStat("cpu", ""));
            infoHolder.getMemoryView().setText(aux.getStat("memory", ""));
            infoHolder.getUptimeView().setText(aux.getStat("uptime", ""));
            infoHolder.getVersionView().setText(aux.getStat("version", ""));
            break;
        }
        case ZALRIFEN: {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLeftImageView().setImageResource(R.drawable.userlist);

            v2.getLine1View().setText(R.string.dash_zalrifen);
            v2.getLine2View().setVisibility(View.GONE);
            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // Pushes UserListFragment with the shared animations
                                                           // and a back stack entry.
                                                           UserListFragment fileManagerFragment = new UserListFragment();
                                                           FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                           FragmentTransaction ft = fm.beginTransaction();
                                                           ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                           ft.replace(R.id.content_frame, fileManagerFragment);
                                                           ft.addToBackStack(null);
                                                           ft.commit();
                                                       }
                                                   }
            );
            break;
        }

        case PORTFWD: {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLeftImageView().setImageResource(R.drawable.uptunnel);

            v2.getLine1View().setText(R.string.forwarding);
            v2.getLine2View().setVisibility(View.GONE);
            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           PortForwardFragment portForwardFragment = new PortForwardFragment();
                                                           // The fragment gets the activity's connection before
                                                           // it is pushed, because it talks to the router.
                                                           portForwardFragment.setConnection(host.getNorlarixActivity().getConnection());
                                                           FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                           FragmentTransaction ft = fm.beginTransaction();
                                                           ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                           ft.replace(R.id.content_frame, portForwardFragment);
                                                           ft.addToBackStack(null);
                                                           ft.commit();
                                                       }
                                                   }
            );
            break;
        }

        case HOTSPOT: {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLine1View().setText(R.string.dash_hotspot);

            // The hs-active stat defaults to "0" until a value arrives, so the subtitle reads as
            // zero active leases.
            String active = ConnectionService.Companion.getStat("hs-active","0");
            v2.getLine2View().setText(host.getNorlarixActivity().getString(R.string.dash_dhcp_leases_active, active));
            v2.getRightImageView().setVisibility(View.GONE);
            v2.getLeftImageView().setImageResource(R.drawable.hotspot1);

            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // Looks up a config group from router data with
                                                           // fixed arguments and hands it to
                                                           // MessageListFragment as its root. The fragment is
                                                           // pushed under the back stack name "list".
                                                           ConfigGroup g = host.getNorlarixActivity().routerData().findAvailableItem(true, 0x3f,13);

                                                           MessageListFragment actionSheetFragment = new MessageListFragment();
                                                           actionSheetFragment.setRootItem(g);
                                                           actionSheetFragment.setConnection(host.getNorlarixActivity().getConnection());
                                                           FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                           FragmentTransaction ft = fm.beginTransaction();
                                                           ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                           ft.replace(R.id.content_frame, actionSheetFragment);
                                                           ft.addToBackStack("list");
                                                           ft.commit();
                                                       }
                                                   }
            );
            break;

        }
        case ESIM: {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLeftImageView().setImageResource(R.drawable.esim);

            v2.getLine1View().setText(R.string.dash_esim);
            v2.getLine2View().setVisibility(View.GONE);
            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // Pushes SimSettingsFragment with the shared
                                                           // animations and a back stack entry.
                                                           SimSettingsFragment simSettingsFragment = new SimSettingsFragment();
                                                           FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                           FragmentTransaction ft = fm.beginTransaction();
                                                           ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                           ft.replace(R.id.content_frame, simSettingsFragment);
                                                           ft.addToBackStack(null);
                                                           ft.commit();
                                                       }
                                                   }
            );
            break;
        }
        case FWUPDATE: {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;

            v2.getLine1View().setText(R.string.dash_fw_upgrade);
            v2.getLine2View().setText(host.getFirmwareNotice());
            v2.getRightImageView().setVisibility(View.GONE);
            v2.getLeftImageView().setImageResource(R.drawable.upupgrade);

            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // There are three outcomes. If the payload's
                                                           // BoolValue(1) field is flagged, a dialog offers
                                                           // modem setup and nothing is sent. Otherwise, with
                                                           // isFlag7, a confirmation sends a request. Without
                                                           // isFlag7, only a short toast appears.
                                                           if (obj.second.payload!=null &&
                                                                   obj.second.payload.findField(new NovaValue.BoolValue(1)).isFlagged())
                                                           {
                                                               AlertDialog.Builder dialog = new AlertDialog.Builder(host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                               dialog.setMessage(R.string.upgrade_using_usb_modem);
                                                               dialog.setNegativeButton(R.string.cancel, null);
                                                               dialog.setPositiveButton(R.string.set_up_modem, new DialogInterface.OnClickListener() {
                                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                                       host.getNorlarixActivity().openModemSetup();
                                                                   }
                                                               });
                                                               dialog.show();

                                                               return;
                                                           }

                                                           if (host.getNorlarixActivity().routerData().isFlag7())
                                                           {
                                                               AlertDialog.Builder dialog = new AlertDialog.Builder(host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                               dialog.setTitle(R.string.fw_update_question);
                                                               dialog.setNegativeButton(android.R.string.cancel, null);
                                                               dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                                       // The reply callback updates the card through
                                                                       // runOnUiThread, so notifyDataSetChanged and the
                                                                       // follow-up dialog run on the UI thread whichever
                                                                       // thread delivers the reply.
                                                                       Message m = new Message(true, 1, new int[]{24, 17});
                                                                       PendingRequest pr = new PendingRequest(m);

                                                                       pr.setCallback(new PendingRequest.Callback() {
                                                                           @Override
                                                                           public void onMessage(Message msg) {

                                                                               AlertDialog.Builder doneDialog = new AlertDialog.Builder(host.getNorlarixActivity(), R.style.AlertDialogTheme);
                                                                               doneDialog.setMessage(R.string.upgrade_using_usb_modem);
                                                                               doneDialog.setPositiveButton(R.string.set_up_modem, new DialogInterface.OnClickListener() {
                                                                                   public void onClick(DialogInterface di, int whichButton) {
                                                                                       host.getNorlarixActivity().openModemSetup();
                                                                                   }
                                                                               });
                                                                               doneDialog.setNegativeButton(R.string.cancel, null);

                                                                               obj.second.subtitle = host.getString(R.string.upgrade_using_usb_modem);
                                                                               host.getNorlarixActivity().runOnUiThread(new Runnable() {
                                                                                   @Override
                                                                                   public void run() {

                                                                                       DashboardAdapter.this.notifyDataSetChanged();
                                                                                       doneDialog.show();
                                                                                   }
                                                                               });
                                                                           }
                                                                       });

                                                                       host.getNorlarixActivity().getConnection().sendRequest(pr);
                                                                   }
                                                               });
                                                               dialog.show();
                                                               return;
                                                           }

                                                           Toast.makeText(host.getNorlarixActivity(), R.string.quick_set_new_rules, Toast.LENGTH_SHORT).show();
                                                       }
                                                   }
            );


            break;
        }
        case UPDATE:
        {

            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;

            v2.getLine1View().setText(R.string.dash_update);
            v2.getLine2View().setText(host.getUpdateNotice());
            v2.getRightImageView().setVisibility(View.GONE);
            v2.getLeftImageView().setImageResource(R.drawable.upupgrade);

            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // The card only opens the host's reboot dialog; its
                                                           // subtitle comes from host.getUpdateNotice.
                                                           host.showRebootDialog();
                                                       }
                                                   }
            );

            break;
        }
        case TITLE:
        {

            DeviceHolder v2 = (DeviceHolder)holder;
            // Each info line is a localized label followed by ": " and a value taken from router
            // data or, for the version, from the ConnectionService stat.
            v2.getNameView().setText(host.getNorlarixActivity().routerData().getDisplayName());
            v2.getInfoView().setText(host.getString(R.string.serial_number_short)+": "+host.getNorlarixActivity().routerData().region);
            v2.getInfo2View().setText(host.getString(R.string.version)+": "+ConnectionService.Companion.getStat("version",""));
            v2.getInfo3View().setText(host.getString(R.string.model)+": "+host.getNorlarixActivity().routerData().boardName);

            v2.getExitButton().setOnClickListener(new View.OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          host.getNorlarixActivity().finishWithMessage("");
                                                      }
                                                  }
            );

            // The advanced button opens the left drawer when the activity enables the drawer;
            // otherwise the button is hidden.
            if (host.getNorlarixActivity().isDrawerEnabled()) {
                v2.getAdvancedButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        host.getNorlarixActivity().getDrawerLayout().openDrawer(Gravity.LEFT);
                    }
                }
                );
            }else{
                v2.getAdvancedButton().setVisibility(View.GONE);
            }



            break;
        }
        case FILEMAN:
        {
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLeftImageView().setImageResource(R.drawable.dashfileman);

            v2.getLine1View().setText(R.string.file_manager_menu_title);
            v2.getLine2View().setVisibility(View.GONE);
            v2.getHeader2().setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           FileManagerFragment fileManagerFragment = new FileManagerFragment();
                                                           // This card pushes its fragment through the
                                                           // activity's showFragment instead of building a
                                                           // transaction here.
                                                           host.getNorlarixActivity().showFragment(fileManagerFragment, true);
                                                       }
                                                   }
            );
            break;
        }


        case CAPSWLAN:{
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLeftImageView().setBackgroundResource(R.drawable.circle_blue);
            v2.getLeftImageView().setImageResource(R.drawable.wifi5);
            // The two labels are joined only when both are non-empty and different. For example,
            // "A" and "B" give "A, B", while "A" and "A" give "A". If label is empty, the card
            // shows only the generic wlan_hap title, even when labelAlt has text.
            String title = host.getNorlarixActivity().routerData().label;
            String titleAlt = host.getNorlarixActivity().routerData().labelAlt;
            if (title.equals(titleAlt) == false && title.isEmpty() == false && titleAlt.isEmpty() == false)
            {
                title+=", "+titleAlt;
            }

            if (title.isEmpty())
            {
                v2.getLine1View().setText(R.string.wlan_hap);
                v2.getLine2View().setVisibility(View.GONE);
            }else{
                v2.getLine1View().setText(title);
                v2.getLine2View().setText(R.string.wlan_hap);
                v2.getLine2View().setVisibility(View.VISIBLE);

            }

            // Pushes ApConfigFragment with the activity's connection, the shared animations and a
            // back stack entry.
            holder.getHeader2().setOnClickListener(new View.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(View v)
                                                           {
                                                               ApConfigFragment actionSheetFragment = new ApConfigFragment();
                                                               actionSheetFragment.setConnection(host.getNorlarixActivity().getConnection());
                                                               FragmentManager fm = host.getNorlarixActivity().getSupportFragmentManager();
                                                               FragmentTransaction ft = fm.beginTransaction();
                                                               ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                               ft.replace(R.id.content_frame, actionSheetFragment);
                                                               ft.addToBackStack(null);
                                                               ft.commit();
                                                           }
                                                       }
                );
                break;
            }

        case INTERFACE: { // Interfaces
            TwoLineViewHolder v = (TwoLineViewHolder) holder;

            // The holder is retagged as INTERFACE before its views are filled.
            v.setType(type);

            // The payload's type field picks the branch. 58 is cellular. 68 and 35 share the
            // wireless branch, and only 68 sets iswifi. Any other value is logged and leaves the
            // row showing whatever it was last bound with.
            int itype = obj.second.payload.findField(new NovaValue.U32Value(65537)).getInteger();

            boolean iswifi = false;
            switch(itype)
            {
                case 58: // cellular modem
                {
                    int colorId = ColorIds.colorZ;
                    v.getLeftImageView().setBackgroundResource(R.drawable.circle_signal);

                    Message row = obj.second.payload;
                    // signal3G reads the same SIGNAL field as csq but is Integer.MIN_VALUE when
                    // the field is absent; the 3G branch uses this to tell a missing value from a
                    // zero. The 5G level and quality fall back to the LEVEL and RSRQ values.
                    NovaValue.U32Value signal = EventCodes.SIGNAL;
                    int csq = row.findField(signal).getInteger();

                    int signal3G = row.getIntOrDefault(signal,Integer.MIN_VALUE);
                    int rssi = row.findField(EventCodes.RSSI).getInteger();
                    Integer levelValue = row.findField(EventCodes.LEVEL).getInteger();
                    int level = levelValue;
                    Integer qualityValue = row.findField(EventCodes.RSRQ).getInteger();
                    int quality = qualityValue;
                    int level5G = row.getInteger(EventCodes.LEVEL_5G, levelValue);

                    int quality5G = row.getInteger(EventCodes.QUALITY_5G, qualityValue);

                    boolean disabled = row.findField(NovaValue.BOOL_ATTR_4).isFlagged();
                    MsgField providerField = row.findField(EventCodes.DATA_CLASS);
                    if (providerField.isEmpty())
                    {
                        providerField = row.findField(EventCodes.DATA_CLASS_FALLBACK);
                    }

                    String provider = providerField.toString();

                    String[] flags = row.getStringArrayOrDefault(NovaValue.STRINGARRAY_ATTR_2, new String[]{});
                    String lteband = row.getStringOrDefault(EventCodes.LTE_BAND, "");
                    // signal thresholds, five per technology, selected by df
                    int[] lteSigThresh = new int[]{-70,-85,-100,-105,-110,   -6,-10,-15,-17,-20,
                            -60,-75,-85,-95,-105,
                            -80,-90,-95,-100,-110};
                    // quality thresholds, three per technology, selected by nextK
                    int[] lteQualThresh = new int[]{-6,-10,-15, -10,-15,-17};
                    // df is the start of a five-entry group in lteSigThresh: 15 for LTE and 5G, 10
                    // or 5 for 3G, and 0 otherwise. nextK is the start of a three-entry group in
                    // lteQualThresh: 3 for LTE and 5G, 0 for 3G.
                    int df = 15;
                    int nextK;
                    int indexICON;

                    // The technology is chosen by substring in the order 5G, LTE, 3G, then GSM or
                    // HSUPA. The 5G branch also needs a non-zero 5G level; otherwise the later
                    // checks decide.
                    if (provider.indexOf("5G") >= 0 && level5G != 0)
                    {
                        colorId=ColorIds.colorX;
                        level = level5G;
                        quality = quality5G;
                        indexICON = 5;
                        nextK = 3;
                    }
                    else if(provider.indexOf("LTE") >= 0)
                    {
                        colorId=ColorIds.colorY;
                        indexICON = 4;
                        nextK = 3;
                    }
                    else if(provider.indexOf("3G")>=0)
                    {
                        colorId=ColorIds.colorW;
                        // quality is csq divided by ten, truncated toward zero, so csq -85 gives
                        // -8. level prefers signal3G, then rssi, and falls back to that quality
                        // when rssi is 0. df selects the -60 group when signal3G exists and the -6
                        // group otherwise.
                        quality = csq / 10;
                        level = signal3G != Integer.MIN_VALUE ? signal3G : rssi == 0 ? quality : rssi;
                        df = signal3G != Integer.MIN_VALUE ? 10 : 5;
                        indexICON = 3;
                        nextK = 0;
                    }
                    else
                    {
                        if(provider.indexOf("GSM")>=0 || provider.indexOf("HSUPA")>=0)
                        {
                            colorId=ColorIds.colorV;
                            level = rssi;
                            indexICON = 2;
                        }
                        else
                        {
                            indexICON = 0;
                            level = 0;
                        }
                        // -9999 marks "no quality reading" and suppresses the quality line below.
                        // Providers other than GSM or HSUPA also get level 0, which shows the
                        // null-signal text.
                        quality = -9999;
                        nextK = 0;
                        df = 0;
                    }

                    v.getLeftImageView().setVisibility(View.VISIBLE);
                    int signalRes;
                    // A level of 0 means no reading. Any other level is compared against five
                    // descending thresholds starting at df. Example for LTE, with df 15 and
                    // thresholds -80, -90, -95, -100, -110: level -92 fails -80 and -90 and passes
                    // -95, giving sig_veryok and sig2. Level -115 passes none and gives no_signal.
                    if (level == 0)
                    {
                        signalRes = R.string.sig_null;
                        v.getLeftImageView().setImageResource(R.drawable.sig0);
                    } else if (level >= lteSigThresh[df]) { signalRes = R.string.sig_excellent; v.getLeftImageView().setImageResource(R.drawable.sig4); }
                    else if (level >= lteSigThresh[df + 1]) { signalRes = R.string.sig_nice; v.getLeftImageView().setImageResource(R.drawable.sig3); }
                    else if (level >= lteSigThresh[df + 2]) { signalRes = R.string.sig_veryok; v.getLeftImageView().setImageResource(R.drawable.sig2); }
                    else if (level >= lteSigThresh[df + 3]) { signalRes = R.string.sig_weak; v.getLeftImageView().setImageResource(R.drawable.sig1); }
                    else if (level >= lteSigThresh[df + 4]) { signalRes = R.string.sig_very_weak; v.getLeftImageView().setImageResource(R.drawable.sig_low); }
                    else { signalRes = R.string.no_signal; v.getLeftImageView().setImageResource(R.drawable.sig0); }

                    String humanReadableSignalValue;
                    if (disabled)
                        humanReadableSignalValue = host.getString(R.string.no_internet_disabled_sim);
                    else {
                        // A 3G row with rssi and signal3G both 0 gets no signal label. The quality
                        // line then starts with a line break, which the final trim removes.
                        if (indexICON == 3 && rssi == 0 && signal3G == 0)
                            humanReadableSignalValue = "";
                        else
                            humanReadableSignalValue = host.getString(R.string.signal_label)+": "+host.getString(signalRes);

                        if (quality != -9999) {
                            // For LTE and 5G, quality is divided by ten when the router firmware
                            // is newer than 6.43.8, so a reported -120 becomes -12.
                            if (indexICON > 3)
                                quality = (int) (quality / (host.getNorlarixActivity().routerData().version.isNewerThan(new FirmwareVersion("6.43.8"), true)?10.0F:1.0F));

                            String prefix = humanReadableSignalValue + "\r\n" + host.getString(R.string.signal_quality_detail) + ": ";
                            // Example for LTE, with nextK 3 and thresholds -10, -15, -17: quality
                            // -12 fails -10 and passes -15, which appends sig_nice. For 3G, with
                            // nextK 0 and thresholds -6, -10, -15, a quality of -8 also gives
                            // sig_nice.
                            if (quality >= lteQualThresh[nextK]) { humanReadableSignalValue = prefix + host.getString(R.string.sig_excellent);}
                            else if (quality >= lteQualThresh[nextK + 1]) { humanReadableSignalValue = prefix + host.getString(R.string.sig_nice);}
                            else if (quality >= lteQualThresh[nextK + 2]) { humanReadableSignalValue = prefix + host.getString(R.string.sig_veryok);}
                            else { humanReadableSignalValue = prefix + host.getString(R.string.sig_weak); }
                        }
                    }

                    v.getHeader2().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click opens LteApnFragment through handleItemClick and
                            // openDetailFragment.
                            handleItemClick(DashboardAdapter.this, obj);
                        }
                    }
                    );

                    // The icon is tinted with the technology color. Rows matching no technology
                    // keep the initial colorZ.
                    v.getLeftImageView().setColorFilter(
                            ContextCompat.getColor(host.getContext(), colorId)
                            , PorterDuff.Mode.SRC_IN);
                    if (provider.isEmpty())
                    {
                        v.getLine1View().setVisibility(View.GONE);
                    }else
                    {
                        v.getLine1View().setVisibility(View.VISIBLE);
                    }
                    v.getLine1View().setText(provider);

                    TypedValue tv = new TypedValue();

                    if (!lteband.isEmpty() && level == 0)
                        flags=new String[]{lteband};

                    // Any flags replace the whole signal and quality text and are shown one per
                    // line in the theme's error color. From API 26 that color comes from android
                    // colorError; below API 26 it comes from the app's dash_error_text attribute.
                    if (flags.length>0)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            host.getNorlarixActivity().getTheme().resolveAttribute(android.R.attr.colorError, tv, true);
                        }else
                        {
                            host.getNorlarixActivity().getTheme().resolveAttribute(R.attr.dash_error_text, tv, true);
                        }

                        String addresses = "";
                        boolean first = true;
                        for (int ii = 0; ii < flags.length; ii++) {
                            if (first)
                                first = false;
                            else
                                addresses += "\n";
                            addresses += flags[ii];
                        }

                        humanReadableSignalValue = addresses;
                    }
                    else
                    {
                        host.getNorlarixActivity().getTheme().resolveAttribute(AttrIds.secondaryTextColor, tv, true);
                    }
                    v.getLine2View().setTextColor(tv.data);
                    v.getLine2View().setText(humanReadableSignalValue.trim());
                    return;
                }
                case 68:
                    iswifi = true;
                    // falls through to the shared wireless handling
                case 35:
                {
                    v.getLeftImageView().setBackgroundResource(R.drawable.circle_blue);
                    v.getLeftImageView().setImageResource(R.drawable.wifi);


                    String nm = obj.second.payload.findField(NovaValue.STD_NAME).toString();
                    String nck;
                    if (iswifi)
                    {
                        // The SSID is read from the payload first. If it is missing, the same
                        // field is read from a nested status message: MESSAGE_ATTR_5 when present,
                        // else code13, else an empty Message that yields "".
                        Message wlanStatus = obj.second.payload.getMessage(NovaValue.MESSAGE_ATTR_5, obj.second.payload.getMessage(CodeTableB.code13, new Message()));
                        NovaValue.StringValue nameField = CodeTableB.SSID;
                        String def = wlanStatus.getString(nameField,"");
                        nck = obj.second.payload.getString(nameField, def);
                    } else {
                        nck = obj.second.payload.findField(CodeTableC.code07).toString();
                    }
                    int trcnt = obj.second.payload.findField(CodeTableC.code06).getInteger();
                    boolean isRecordEmpty = obj.second.payload.findField(NovaValue.BOOL_ATTR_4).isFlagged();
                    MsgField flags = obj.second.payload.findField(NovaValue.STRINGARRAY_ATTR_2);

                    if (nck.isEmpty())
                    {
                        v.getLine1View().setText(nm);
                    }else
                    {
                        v.getLine1View().setText(nm + " ("+nck +")");
                    }

                    int trCount;
                    if (iswifi)
                    {
                        trCount = obj.second.payload.getInteger(CodeTableB.code02, 0);
                    }else
                    {
                        trCount = obj.second.payload.getInteger(CodeTableC.code18, 0);
                    }

                    if (isRecordEmpty)
                    {
                        if (!flags.isEmpty())
                        {
                            String[] fl = flags.getStringArray();
                            StringBuilder sb = new StringBuilder();
                            for (String item:fl)
                            {
                                // A newline is prepended to each item after the first, so the
                                // joined text has no trailing break.
                                if (sb.length() != 0)
                                    item = "\n"+ item;

                                sb.append(item);
                            }
                            v.getLine2View().setText(sb.toString());

                        }else
                        {
                            v.getLine2View().setText(R.string.no_data);

                        }


                    }else if (!iswifi && trcnt == 0)
                    {
                        String natDefRoute = obj.second.payload.findField(CodeTableC.code17).toString();

                        v.getLine1View().setText(nm);

                        if (obj.second.payload.findField(CodeTableC.code16).getInteger().intValue() == 2)
                            v.getLine2View().setText(host.getString(
                                    R.string.wlan_state_active, natDefRoute));
                        else
                            v.getLine2View().setText(R.string.wlan_state_inactive);
                    }else{
                        v.getLine2View().setText(host.getString(
                                R.string.connected_hosts_count, trCount ));
                    }

                    v.getHeader2().setOnClickListener(new View.OnClickListener()
                                                          {
                                                              @Override
                                                              public void onClick(View v)
                                                              {
                                                                  // The click opens WlanSetupFragment through
                                                                  // handleItemClick and openDetailFragment.
                                                                  handleItemClick(DashboardAdapter.this, obj);
                                                              }
                                                          }
                    );

                    return;
                }

                default: {

                    // Unknown types are only logged, with " ???" standing in for a missing name.
                    // The holder keeps its previous text, icon and listener.
                    Log.d("WBMENU", "Unkn iface: " + itype + " | " + obj.second.payload.getString(NovaValue.STD_NAME, " ???"));
                    return;
                }
            }
        }
        case GENERIC:
        {
            Item item = obj.second;
            TwoLineViewHolder v2 = (TwoLineViewHolder)holder;
            v2.getLine1View().setText(item.title);

            if (item.subtitle.isEmpty()) {
                v2.getLine2View().setVisibility(View.GONE);
            }
            else {
                v2.getLine2View().setVisibility(View.VISIBLE);
                v2.getLine2View().setText(item.subtitle);
            }

            (v2.getHeader2()).setOnClickListener(item.clickListener);
            if (item.iconRes != -1)
                v2.getLeftImageView().setImageResource(item.iconRes);
            else
                v2.getLeftImageView().setVisibility(View.GONE);
            break;
        }
        case TRAFFIC:
        {
            TrafficViewHolder v2 = (TrafficViewHolder)holder;

            // With no interfaces, the row is collapsed by GONE and by zero-size layout params. A
            // later bind that has interfaces restores VISIBLE and full-width, wrap-content params.
            int len = host.getRouterInterfaces().size();
            if (len <1)
            {
                v2.getHeader2().setVisibility(View.GONE);
                v2.getHeader2().setLayoutParams(new RecyclerView.LayoutParams(0,0));
                break;
            }
            v2.getHeader2().setVisibility(View.VISIBLE);
            v2.getHeader2().setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            ArrayList<TableRow> rows = new ArrayList<>();
            rows.add(v2.getHeaderRow());

            // One timestamp is shared by all interfaces in this bind, so every update call sees
            // the same time.
            long now = System.currentTimeMillis();

            // Iterates a shallow clone of the host's array, so entries added to or removed from
            // the host's array during the loop do not shift the indexes used here.
            SparseArray<Message> clone = host.getRouterInterfaces().clone();
            for (int i=0; i < clone.size(); i++)
            {
                Message msg = clone.valueAt(i);

                int index = msg.getIndex();

                String iname = msg.findField(NovaValue.STD_NAME).toString();
                long rxf = msg.findField(ObjectIds.RX_BYTES).getLong();
                long txf = msg.findField(ObjectIds.TX_BYTES).getLong();


                // Each interface's index, name, timestamp and byte counters are passed to the
                // holder before its table row is created.
                v2.update(index, iname, now, rxf, txf);

                rows.add(v2.createRow(iname, rxf, txf));
            }
            // The table is rebuilt on every bind: the header row first, then one row per interface
            // in array order.
            v2.getTable().removeAllViews();
            for (TableRow dr : rows) {
                v2.getTable().addView(dr);
            }

            break;
        }
        default:
            break;
    }
    }

    /**
     * Static entry point used by the STATUS_PAGE click listener; it forwards to
     * openSettingsFragment.
     */
    static void handleStatusClick(DashboardAdapter dashboardAdapter) {
        dashboardAdapter.openSettingsFragment();
    }

    /**
     * Pushes StatusPageFragment with the activity's connection as its controller, the shared
     * animations and a back stack entry.
     */
    private void openSettingsFragment() {
        FragmentTransaction ft1 = host.getNorlarixActivity().getSupportFragmentManager().beginTransaction();
        ft1.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);


        StatusPageFragment sreq = new StatusPageFragment();
        sreq.setController(host.getNorlarixActivity().getConnection());
        ft1.replace(R.id.content_frame, sreq);
        ft1.addToBackStack(null);
        ft1.commit();
    }

    /**
     * Static entry point used by the interface rows' click listeners; it forwards the clicked card
     * to openDetailFragment.
     */
    static void handleItemClick(DashboardAdapter dashboardAdapter, Pair<Integer, Item> obj) {
        dashboardAdapter.openDetailFragment(obj);
    }

    /**
     * Opens the editor that matches the payload's type field. 68 and 35 open WlanSetupFragment,
     * and setFiveGhz receives true only for 68. 58 opens LteApnFragment with the payload's index
     * preselected as the APN id. Any other type opens nothing.
     */
    private void openDetailFragment(Pair<Integer, Item> obj) {
        FragmentTransaction ft1 = host.getNorlarixActivity().getSupportFragmentManager().beginTransaction();
        int itype = obj.second.payload.findField(new NovaValue.U32Value(65537)).getInteger();

        switch(itype)
        {
            case 68:
            case 35:
            {
                WlanSetupFragment ftd = new WlanSetupFragment();
                // The wireless editor gets the whole payload as its config and the activity's
                // connection before it is pushed.
                ftd.setConfig( obj.second.payload);
                ftd.setConnection( host.getNorlarixActivity().getConnection());
                ftd.setFiveGhz(itype == 68);
                ft1.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                ft1.replace(R.id.content_frame, ftd);
                ft1.addToBackStack(null);
                ft1.commit();
                break;
            }

            case 58:
            {
                LteApnFragment ftd = new LteApnFragment();
                // The APN id is set and the connection assigned before applyFields copies the
                // payload into the fragment.
                ftd.setSelectedApnId(obj.second.payload.getIndex());
                ftd.setConnection( host.getNorlarixActivity().getConnection());
                ftd.applyFields( obj.second.payload);
                ft1.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft1.replace(R.id.content_frame, ftd);
                ft1.addToBackStack(null);
                ft1.commit();
                break;
            }
        }
    }
}
