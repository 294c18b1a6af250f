package com.garlevan.android.tikapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.e;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import com.garlevan.android.tikapp.core.MenuTree;
import com.garlevan.android.tikapp.core.menu.MenuEntry;
import com.garlevan.android.tikapp.core.menu.MenuGroup;
import com.garlevan.android.tikapp.core.session.NorlarixSession;
import com.garlevan.android.tikapp.fragment.DetailFragment;
import com.garlevan.android.tikapp.fragment.HomeFragment;

/**
 * Activity for a connected session. The connection runs on connectThread, and messages and errors
 * are posted back through runOnUiThread.
 */
public class NorlarixActivity extends android.support.v7.a.ag {

    private SharedPreferences favoritesPrefs;

    TextView connectionStatusView;
    NorlarixSession norlarixSession;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    MenuTree menuTree;
    Toolbar toolbar;
    Thread reconnectThread;
    private Thread connectThread;

    private View contentFrame;
    boolean finishing = false;
    private String pendingMessage = "";
    String address = "";
    String login = "";
    private boolean backPressedFlag = false;
    boolean secure = false;
    boolean reconnecting = false;
    int groupCount = 1;
    boolean groupsHidden = false;
    SwitchCompat safeModeSwitch = null;
    int selectedItem = -1;

    /**
     * Static and shared across instances. It is set true at the start of onCreate and false in
     * finishWithMessage.
     */
    public static boolean isConnected = false;
    private AppBarLayout appBar = null;
    private boolean loaded = false;

    /**
     * Status values used in the notification text; they stay empty until assigned.
     */
    String cpuLoad = "";
    String freeMemory = "";
    String uptime = "";
    String boardName = "";

    /**
     * True when at least one installed activity can handle the intent.
     */
    private boolean canResolveIntent(Intent paramIntent) {
        return paramIntent.resolveActivity(getPackageManager())!=null;
    }

    final void showNotification() {
        Intent intent = new Intent(getBaseContext(), NorlarixActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.support.v4.b.bx builder = new android.support.v4.b.bx(this)
                .a(R.drawable.mt_r_24dp)
                .a(login+"@"+address)
                .b("CPU: " + cpuLoad + "% | Free memory: " + freeMemory)
                .b(android.support.v4.c.a_2.b(this, R.color.mikrotik_red))
                .a(pi)
                .a(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(8291, builder.a());
    }

    private void cancelNotification() {
        MainActivity.cancelNotification(this);
    }

    final void confirmDisconnect() {
        // Logged when the prompt opens, before the user answers.
        Log.i("Disconnect", "Disconnected");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setTitle(R.string.prompt_disconnect)
                .setPositiveButton(R.string.yes, new DisconnectConfirmListener(this))
                .setNegativeButton(R.string.no, new DisconnectCancelListener(this))
                .create();

        dialog.show();
    }

    /**
     * Обработчик нажатий для меню уровня entry
     * @param me - пункт меню
     * @return  MenuItem.OnMenuItemClickListener

     */
    public MenuItem.OnMenuItemClickListener createMenuEntryListener(final MenuEntry me) {

        // Returns null for "termopen" and for any "alias" not named "Terminal", so callers must
        // accept a null listener. A null type throws NullPointerException in the String switch.
        MenuItem.OnMenuItemClickListener listener = null;
        String type = me.getType();

        switch (type) {
            case "item":
            case "map":
                listener = new EntryItemListener(this, me);
                break;
            case "doit":
                listener = new DoItListener(this, me);
                break;
            case "query":
                listener = new QueryListener(this, me);
                break;
            case "alias":
                if (me.getName().equals("Terminal")) {
                    listener = new TerminalListener(this);
                }
                break;
            case "action":
                listener = new ActionListener(this, me);
                break;
            // Для termopen обработчик не назначается
            case "termopen":
                break;
            default:
                listener = new DefaultEntryListener(this, me);
                break;
        }

        return listener;
    }

    /**
     * Обработчик нажатий для меню уровня group
     * @param mg группа
     * @return MenuItem.OnMenuItemClickListener

     */
    public MenuItem.OnMenuItemClickListener createMenuGroupListener(final MenuGroup mg) {

        MenuItem.OnMenuItemClickListener listener;

        // A single entry is linked to its group and handled by its own listener, without the
        // isSupported check.
        if (mg.getEntries().size() == 1) {
            ((MenuEntry) mg.getEntries().get(0)).setGroup(mg);
            listener = createMenuEntryListener((MenuEntry) mg.getEntries().get(0));
        } else if (mg.getEntries().size() > 0) {
            // Unsupported entries are collected first and removed afterwards. Removing them while
            // iterating the same list would throw ConcurrentModificationException.
            ArrayList<MenuEntry> entriesToRemove = new ArrayList<>();

            // Неподдерживаемые пункты убираются из группы
            for (MenuEntry me : (ArrayList<MenuEntry>) mg.getEntries()) {
                if (!me.isSupported()) {
                    entriesToRemove.add(me);
                }
            }

            for (MenuEntry me : entriesToRemove) {
                mg.removeEntry(me);
            }

            listener = new GroupListener(this, mg);

        } else {
            // Used when the group has no entries.
            listener = new EmptyGroupListener(this, mg);
        }
        return listener;
    }

    /**
     * Метод для сбора групп меню из дерева
     * @param menuTree вершина дерева меню
     * @return список групп

     */
    public MenuGroupList buildMenu (MenuTree menuTree) {
        MenuGroupList menuList = new MenuGroupList();
        // Null groups are skipped; the others keep their order.
        for (MenuGroup mg : (ArrayList<MenuGroup>) menuTree.getGroups()) {
            if (mg != null) {
                menuList.addGroup(mg);
            }
        }
        return menuList;
    }

    /**
     * Метод скрывающий группы entry.
     */
    public void hideGroups(DrawerLayout drawerLayout) {
        // Group 0 is shown and groups 1 through groupCount inclusive are hidden.
        navigationView.getMenu().setGroupVisible(0, true);
        for (int i = 1; i<=groupCount; i++) {
            navigationView.getMenu().setGroupVisible(i, false);
        }
        groupsHidden = false;
        drawerLayout.b();
    }

    /**
     * Завершение активити с показом сообщения.
     * @param message сообщение
     */
    public void finishWithMessage(final String message) {
        // An empty message finishes without showing anything, as onCreate does when extras are
        // missing. A null message throws.
        if (!message.isEmpty() && !message.isEmpty()) {
            runOnUiThread(new FinishMessageRunnable(this, message));
        }

        isConnected = false;

        // The session is closed before finish; null is allowed when connecting never produced one.
        if (norlarixSession !=null) {
            norlarixSession.close();
        }
        finish();
    }

    /**
     * Метод переключения состояний скрытия групп.
     */
    public void toggleGroups(DrawerLayout drawerLayout) {
        // Either branch leaves group 0 visible and groups 1..groupCount hidden. Only the second
        // branch also calls drawerLayout.b().
        if (groupsHidden) {
            navigationView.getMenu().setGroupVisible(0, true);
            for (int i = 1; i<=groupCount; i++) {
                navigationView.getMenu().setGroupVisible(i, false);
            }
            groupsHidden = false;
        } else {
            hideGroups(drawerLayout);
        }
    }

    /**
     * Вывод сообщения об ошибке
     * @param errMessage текст ошибки
     */
    public void showError (final String errMessage) {
        runOnUiThread(new ShowErrorRunnable(this, errMessage));
    }

    /**
     * Вывести сообщение
     * @param message текст сообщения
     */
    public void showMessage (final String message) {
        runOnUiThread(new ShowMessageRunnable(this, message));
    }

    @Override
    public void finish() {
        // Every finish path, including finishWithMessage and onBackPressed, removes the
        // notification.
        cancelNotification();
        super.finish();
    }

    public String getCpuLoad() {
        return cpuLoad;
    }

    public String getFreeMemory() {
        return freeMemory;
    }

    public String getUptime() {
        return uptime;
    }

    public String getBoardName() {
        return boardName;
    }

    //----------------------------  DIALOGS  -------------------------------

    public void showNewTerminalDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.new_terminal_layout);
        dialog.setTitle("New terminal");

        final TextView address = (TextView)dialog.findViewById(R.id.address);
        final TextView user = (TextView)dialog.findViewById(R.id.user);
        final LinearLayout userGroup = (LinearLayout)dialog.findViewById(R.id.userGroup);
        final RadioButton radioButton = (RadioButton)dialog.findViewById(R.id.radioSSH);

        final Button connectButton = (Button)dialog.findViewById(R.id.connect);

        radioButton.setOnCheckedChangeListener(new SshToggleListener(this, userGroup));

        connectButton.setOnClickListener(new ConnectTerminalListener(this, radioButton, user, address));

        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // Checked in order: the open drawer, then the visible loading view, then the type of the
        // fragment in content_frame.
        if (drawerLayout.j(navigationView)) {
            toggleGroups(drawerLayout);
        } else if (findViewById(R.id.loading).getVisibility()==View.VISIBLE) {
            // While loading is visible, back abandons the connection attempt and finishes.
            backPressedFlag = true;
            if (connectThread!=null) {
            }
            finish();
        } else {
            android.support.v4.b.aj fm = f();
            android.support.v4.b.x currentFragment = fm.a(R.id.content_frame);
            if (currentFragment instanceof HomeFragment) {
                confirmDisconnect();
            } else if (currentFragment instanceof DetailFragment) {
                android.support.v4.b.aj fragmentManager = f();
                if (fragmentManager.e() > 0) {
                    fragmentManager.c();
                }
            } else {
                android.support.v4.b.ay ft = fm.a();
                ft.a(currentFragment);
                ft.b(R.id.content_frame, new HomeFragment());
                ft.a((String)null);
                ft.a();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the extras check, so it is already true while connecting.
        isConnected = true;

        setContentView(R.layout.activity_norlarix);
        favoritesPrefs = getSharedPreferences("favorites", Context.MODE_PRIVATE);

        // Окраска statusbar в тон toolbar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.mikrotik_red_dark));
        }

        final Bundle data = this.getIntent().getExtras();

        // Without extras nothing below can run; return stops onCreate after the silent finish.
        if (data==null) {
            finishWithMessage("");
            return;
        }
        address = data.getString("address");
        // getBoolean returns false when the key is absent.
        secure = data.getBoolean("secure");
        login = data.getString("login");

        g().b();

        contentFrame = findViewById(R.id.content_frame);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        View v = navigationView.c(0);

        safeModeSwitch = (SwitchCompat) v.findViewById(R.id.switch_safe_mode);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        connectionStatusView = (TextView) findViewById(R.id.connectionStatus);

        // Статус secure
        if (secure) {
            View secureStatus = navigationView.c(0).findViewById(R.id.secure_status);
            secureStatus.setBackgroundResource(R.drawable.ic_lock_black_24px);
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        e toggle = new e(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* Toolbar */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        );

        drawerLayout.setDrawerListener(toggle);

        g().a(true);
        g().b(true);
        toggle.a();

        // Текст ActionBar'а
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // setDrawerListener keeps a single listener, so this replaces toggle as the drawer's
        // listener. Both lookups return the same drawer_layout view.
        this.drawerLayout.setDrawerListener(new DrawerListener(this));

        Log.d("Connection", "Connecting: " + login + "@" + address + (secure ? " (secure)" : " (not secure)"));

        connectThread = new Thread(new ConnectRunnable(this, data));

        // LISTENERS

        safeModeSwitch.setOnCheckedChangeListener(new SafeModeListener(this));

        // Started last, after all views and listeners are bound, so ConnectRunnable sees a fully
        // set-up activity.
        connectThread.start();
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        finishing = false;
        // The reference is dropped here without calling close; only finishWithMessage closes the
        // session.
        norlarixSession = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.w("WA", "onPause called");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry so outState is never empty when passed to super.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public NorlarixSession getNorlarixSession() {
        return this.norlarixSession;
    }

    public MenuTree getMenuTree() {
        return this.menuTree;
    }

    public View getContentFrame() {
        return contentFrame;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AppBarLayout getAppBar() {
        return appBar;
    }

}
