package com.garlevan.android.tikapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.queue.RouterConnection;
import com.garlevan.android.tikapp.R;

import app.columns.ItemIndex;
import app.config.ConfigParser;
import app.config.ConfigParser.FieldType;
import app.json.JsonList;
import app.json.JsonMap;
import app.json.JsonParser;
import app.menu.ConfigGroup;
import R.ConfigSession;
import app.menu.MenuGroup;
import app.menu.filter.Router;
import app.fragment.BaseFragment;
import app.fragment.NorlarixFragment;
import app.menu.message.Message;
import app.terminal.TerminalFragment;
import app.tools.RouterFragment;
import app.files.GafFragment;
import app.files.ItemFragment;
import app.files.MessageListFragment;
import app.files.NorlarixMenuFragment;
import app.files.QuickFilterFragment;
import com.garlevan.android.tikapp.services.ConnectionService;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Activity for a connected session. The connection runs on connectThread, and messages and errors
 * are posted back through runOnUiThread.
 */
public class NorlarixActivity extends AppCompatActivity {

    private SharedPreferences favoritesPrefs;

    TextView connectionStatusView;
    RouterConnection connection;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Router menuTree;
    Toolbar toolbar;
    Thread reconnectThread;
    private Thread connectThread;

    private View contentFrame;
    private View menuFrame;
    boolean finishing = false;
    /** The command openTerminal leaves for the terminal to type once its session is open; empty for none. */
    public String pendingMessage = "";
    String address = "";
    String login = "";
    String password = "";
    boolean advanced = false;
    String romonAddress = null;
    String romonLogin = null;
    String romonPassword = null;
    private volatile boolean backPressedFlag = false;
    boolean secure = false;
    boolean reconnecting = false;
    int groupCount = 1;
    boolean groupsHidden = false;
    SwitchCompat safeModeSwitch = null;
    int selectedItem = -1;
    /** Whether safe mode is on. */
    public boolean hasSelectedIndex = false;

    /**
     * Static and shared across instances. It is set true at the start of onCreate and false in
     * finishWithMessage.
     */
    public static boolean isConnected = false;

    /** The id of the session's status notification; ConnectionService posts under it and the next. */
    public static final int notificationId = 8291;

    /** The router's files read after the login: its package list and its skin. */
    static final String PACKAGE_LIST = "list";
    static final String SKIN = "skin";

    public static boolean isConnected() {
        return isConnected;
    }
    private AppBarLayout appBar = null;
    private boolean loaded = false;
    /** Whether the home screen is paused, i.e. another screen is in front of it. */
    private boolean paused = false;
    /** The session's background work; cancelled when the activity is destroyed. */
    private final Job coroutineJob = JobKt.Job(null);
    private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault().plus(coroutineJob));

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

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.mt_r_24dp)
                .setContentTitle(login+"@"+address)
                .setContentText("CPU: " + cpuLoad + "% | Free memory: " + freeMemory)
                .setColor(ContextCompat.getColor(this, R.color.mikrotik_red))
                .setContentIntent(pi)
                .setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(8291, builder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public final void confirmDisconnect() {
        // Logged when the prompt opens, before the user answers.
        Log.i("Disconnect", "Disconnected");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setTitle(R.string.prompt_disconnect)
                .setPositiveButton(android.R.string.yes, new DisconnectConfirmListener(this))
                .setNegativeButton(android.R.string.no, new DisconnectCancelListener(this))
                .create();

        dialog.show();
    }

    /**
     * Обработчик нажатий для меню уровня entry
     * @param me - пункт меню
     * @return  MenuItem.OnMenuItemClickListener

     */
    public MenuItem.OnMenuItemClickListener createMenuEntryListener(final ConfigGroup me) {

        // Returns null for "termopen" and for any "alias" not named "Terminal", so callers must
        // accept a null listener. A null type throws NullPointerException in the String switch.
        MenuItem.OnMenuItemClickListener listener = null;
        FieldType type = me.getType3();

        switch (type) {
            case ITEM:
            case MAP:
                listener = new EntryItemListener(this, me);
                break;
            case DO_IT:
                listener = new DoItListener(this, me);
                break;
            case QUERY:
                listener = new QueryListener(this, me);
                break;
            case ALIAS:
                if (me.getTitle().equals("Terminal")) {
                    listener = new TerminalListener(this);
                }
                break;
            case ACTION:
                listener = new ActionListener(this, me);
                break;
            // Для termopen обработчик не назначается
            case TERM_OPEN:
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
        if (mg.getItems().size() == 1) {
            ((ConfigGroup) mg.getItems().get(0)).setService(mg);
            listener = createMenuEntryListener((ConfigGroup) mg.getItems().get(0));
        } else if (mg.getItems().size() > 0) {
            // Unsupported entries are collected first and removed afterwards. Removing them while
            // iterating the same list would throw ConcurrentModificationException.
            ArrayList<ConfigGroup> entriesToRemove = new ArrayList<>();

            // Неподдерживаемые пункты убираются из группы
            for (ConfigGroup me : (ArrayList<ConfigGroup>) mg.getItems()) {
                if (!me.matches(menuTree)) {
                    entriesToRemove.add(me);
                }
            }

            for (ConfigGroup me : entriesToRemove) {
                mg.getItems().remove(me);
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
    public Router buildMenu (Router menuTree) {
        Router menuList = new Router();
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
        drawerLayout.closeDrawers();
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
        if (connection !=null) {
            connection.close();
        }
        stopService(new Intent(this, ConnectionService.class));
        finish();
    }

    /**
     * Метод переключения состояний скрытия групп.
     */
    public void toggleGroups(DrawerLayout drawerLayout) {
        // Either branch leaves group 0 visible and groups 1..groupCount hidden. Only the second
        // branch also calls drawerLayout.closeDrawers().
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
        if (drawerLayout.isDrawerOpen(navigationView)) {
            toggleGroups(drawerLayout);
        } else if (findViewById(R.id.loading).getVisibility()==View.VISIBLE) {
            // While loading is visible, back abandons the connection attempt and finishes.
            backPressedFlag = true;
            isConnected = false;
            if (connectThread!=null) {
            }
            finish();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.content_frame);
            if (currentFragment instanceof RouterFragment) {
                confirmDisconnect();
            } else if (currentFragment instanceof BaseFragment) {
                // each screen's own back step: its question, a level up, or closing it
                ((BaseFragment) currentFragment).refresh();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(currentFragment);
                ft.replace(R.id.content_frame, new RouterFragment());
                ft.addToBackStack((String)null);
                ft.commit();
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
        password = data.getString("password", "");
        advanced = data.getBoolean("advanced");
        romonAddress = data.getString("romonAddress");
        romonLogin = data.getString("romonLogin");
        romonPassword = data.getString("romonPassword");

        getSupportActionBar().hide();

        contentFrame = findViewById(R.id.content_frame);
        menuFrame = findViewById(R.id.menuFrame);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        View v = navigationView.getHeaderView(0);

        safeModeSwitch = (SwitchCompat) v.findViewById(R.id.switch_safe_mode);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        connectionStatusView = (TextView) findViewById(R.id.connectionStatus);

        // Статус secure
        if (secure) {
            View secureStatus = navigationView.getHeaderView(0).findViewById(R.id.secure_status);
            secureStatus.setBackgroundResource(R.drawable.ic_lock_black_24px);
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* Toolbar */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        );

        drawerLayout.setDrawerListener(toggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toggle.syncState();

        // Текст ActionBar'а
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // addDrawerListener keeps toggle as a listener beside this one. Both lookups return the
        // same drawer_layout view.
        this.drawerLayout.addDrawerListener(new DrawerListener(this));

        Log.d("Connection", "Connecting: " + login + "@" + address + (secure ? " (secure)" : " (not secure)"));

        connectThread = new Thread(new ConnectRunnable(this, data));

        // LISTENERS

        safeModeSwitch.setOnCheckedChangeListener(new SafeModeListener(this));

        // Started last, after all views and listeners are bound, so ConnectRunnable sees a fully
        // set-up activity.
        connectThread.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The disconnect action of the session's notification
        if (intent.getBooleanExtra("disconnect", false)) {
            finishWithMessage("");
        }
    }

    @Override
    public void onDestroy() {
        coroutineJob.cancel(null);
        cancelNotification();
        finishing = false;
        // The reference is dropped here without calling close; only finishWithMessage closes the
        // session.
        connection = null;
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

    public RouterConnection getConnection() {
        return this.connection;
    }

    public Router getMenuTree() {
        return this.menuTree;
    }

    /**
     * The menu groups of the definitions, by group, in their order; null before they are loaded.
     */
    public ItemIndex getMenuIndex() {
        return menuTree == null ? null : ItemIndex.build(menuTree);
    }

    /**
     * The drawer's top rows: one for each group of the menu index, in its order; a group holding
     * several menu groups opens them as its next level. Empty before the definitions are loaded.
     */
    public ArrayList<NorlarixMenuFragment.MenuAction> menuItems() {
        ArrayList<NorlarixMenuFragment.MenuAction> rows = new ArrayList<>();
        ItemIndex index = getMenuIndex();
        if (index == null) {
            return rows;
        }
        for (Object value : index.sortedGroups().values()) {
            ItemIndex.ItemGroup group = (ItemIndex.ItemGroup) value;
            if (group.isSingle()) {
                rows.add(menuRow(group.getFirstItem()));
            } else {
                NorlarixMenuFragment.MenuAction row = new NorlarixMenuFragment.MenuAction(NorlarixMenuFragment.RowType.menu);
                row.setTitle(group.getLabel());
                row.setIcon(group.getSource());
                row.setFragmentAction(true);
                for (MenuGroup item : group.getItems()) {
                    row.getChildren().add(menuRow(item));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static NorlarixMenuFragment.MenuAction menuRow(MenuGroup group) {
        NorlarixMenuFragment.MenuAction row = new NorlarixMenuFragment.MenuAction(NorlarixMenuFragment.RowType.menu);
        row.setTitle(group.getDisplayName());
        row.setService(group);
        row.setIcon(group.getIconValue());
        return row;
    }

    public View getMenuFrame() {
        return menuFrame;
    }

    /**
     * The drawer menu's safe-mode switch turned on; the header's switch keeps the state.
     */
    public void onSafeModeToggled(View view) {
        safeModeSwitch.setChecked(true);
    }

    /**
     * The drawer menu's safe-mode switch turned off.
     */
    public void onHotspotToggled(View view) {
        safeModeSwitch.setChecked(false);
    }

    /**
     * Reads the router's menu definitions into its model: the package list, the definitions file
     * (.jg, a list of sections) of each package, then the skin, which renames or disables what
     * they define. Runs on connectThread after the login.
     */
    void loadDefinitions(RouterConnection connection) {
        Router router = connection.getServiceManager();
        router.parsePackageList(connection.readFile(PACKAGE_LIST));
        for (Router.PackageEntry pkg : router.getPackages()) {
            byte[] definitions = connection.readFile(pkg.getName());
            if (definitions != null) {
                for (Object section : (JsonList) JsonParser.parse(new String(definitions, StandardCharsets.UTF_8))) {
                    router.addGroup(ConfigParser.MapReader.readSection((JsonMap) section));
                }
            }
        }
        byte[] skin = connection.readFile(SKIN);
        if (skin != null) {
            router.applySkin(new String(skin, StandardCharsets.UTF_8));
        }
        menuTree = router;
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


    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public String getSecurePassword() {
        return password;
    }

    /**
     * The connected router: the model the connection keeps of it. Null while there is no
     * connection.
     */
    public Router routerData() {
        return connection == null ? null : connection.getServiceManager();
    }

    public CoroutineScope coroutineScope() {
        return coroutineScope;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Shows the drawer's group list again, with the entries of every group folded, and puts the
     * router's menu (the home builds it) into the drawer's menuFrame.
     */
    public void refreshMenu() {
        navigationView.getMenu().setGroupVisible(0, true);
        for (int i = 1; i <= groupCount; i++) {
            navigationView.getMenu().setGroupVisible(i, false);
        }
        groupsHidden = false;
        new RouterFragment().showMenu(this);
    }

    /**
     * Shows the subtitle of the screen in content_frame in the toolbar; this toolbar has no tabs
     * to reset.
     */
    public void refreshTabs(boolean reset) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current instanceof NorlarixFragment) {
            toolbar.setSubtitle(((NorlarixFragment) current).getSubTitle());
        }
    }

    /**
     * Shows the fragment in content_frame, on the back stack when asked. The toolbar's items and
     * subtitle are the screen's own, so those of the screen it replaces go.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        clearToolbar();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Closes the fragment, showing its parent in content_frame when it has one; one opened on the
     * back stack is closed by popping its entry, which shows what was under it.
     */
    public void closeFragment(Fragment fragment, Fragment parent) {
        clearToolbar();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        if (parent != null) {
            ft.replace(R.id.content_frame, parent);
        }
        ft.commit();
    }

    private void clearToolbar() {
        // a save's reply closes its screen from the connection's thread
        runOnUiThread(() -> {
            toolbar.getMenu().clear();
            toolbar.setSubtitle("");
        });
    }

    /**
     * Opens the screen of a menu item from the definitions and closes the drawer.
     */
    public void openMenuItem(ConfigGroup item) {
        toolbar.setTitle(item.getTitle());
        // A command's form (with its output while it runs) or a query's screen
        if (item.getType3() == ConfigParser.FieldType.QUERY) {
            QuickFilterFragment query = new QuickFilterFragment();
            query.setFilter(item);
            showFragment(query, true);
        } else if (item.getType3() == ConfigParser.FieldType.ACTION || item.getType3() == ConfigParser.FieldType.DO_IT) {
            GafFragment command = new GafFragment();
            command.setMap(item);
            showFragment(command, true);
        } else if (item.getType3() == ConfigParser.FieldType.ITEM) {
            // a single item's editor, or a map's list of objects
            ItemFragment editor = new ItemFragment();
            editor.setTool(item);
            ConfigSession values = ConfigSession.buildDefaults(item);
            editor.setItem(values);
            editor.setGli(values.getResolver(null));
            showFragment(editor, true);
        } else if (item.getType3() == ConfigParser.FieldType.MAP) {
            MessageListFragment list = new MessageListFragment();
            list.setRootItem(item);
            list.setConnection(connection);
            showFragment(list, true);
        } else if (item.getType3() == ConfigParser.FieldType.ALIAS) {
            // an alias does what its entry's listener does: "Terminal" opens the terminal
            MenuItem.OnMenuItemClickListener listener = createMenuEntryListener(item);
            if (listener != null) {
                listener.onMenuItemClick(null);
            }
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Opens the router's terminal; a non-empty command is typed into it once it is open.
     */
    public void openTerminal(String command) {
        pendingMessage = command;
        drawerLayout.closeDrawers();
        showFragment(new TerminalFragment(), true);
    }

    /** The answer to the permission request in flight, by permission. */
    private kotlin.jvm.functions.Function1<java.util.Map<String, Boolean>, kotlin.Unit> permissionResult;

    /**
     * Asks for the permissions; onResult gets whether each was granted.
     */
    public void requestPermissions(String[] permissions, kotlin.jvm.functions.Function1<java.util.Map<String, Boolean>, kotlin.Unit> onResult) {
        permissionResult = onResult;
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        java.util.HashMap<String, Boolean> granted = new java.util.HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            granted.put(permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
        if (permissionResult != null) {
            permissionResult.invoke(granted);
        }
    }

    /** The view that holds the whole session screen, for snackbars. */
    public View getRootLayout() {
        return drawerLayout;
    }

    /**
     * Writes a key's text to the file; the text tells how it went.
     */
    public String exportKey(java.io.File file, String key) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return file.getName() + " " + getString(R.string.saved);
        } catch (java.io.IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Shows a key that was read (from a file or the clipboard) in a dialog of the given style.
     */
    public void requestKeyman(String key, int style) {
        runOnUiThread(() -> new AlertDialog.Builder(this, style).setMessage(key)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    public void applyStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Connects to the address and logs in; a refusal finishes the activity with the router's error.
     */
    static class ConnectRunnable implements Runnable {
        private final NorlarixActivity activity;
        private final Bundle data;

        ConnectRunnable(NorlarixActivity activity, Bundle data) {
            this.activity = activity;
            this.data = data;
        }

        @Override
        public void run() {
            RouterConnection connection = RouterConnection.create(activity.address, (byte) 6, new StatusListener());
            activity.connection = connection;
            if (!connection.connect(activity)) {
                activity.finishWithMessage(activity.getString(R.string.session_unreachable, activity.address));
                return;
            }
            Message reply = connection.login(activity.login, activity.password, activity);
            // Through a RoMON agent: logged into the agent, the session goes on to the neighbour
            if (activity.romonAddress != null && reply != null && !reply.isError()) {
                reply = connection.romonConnect(activity.romonAddress);
                if (reply != null && !reply.isError()) {
                    reply = connection.login(activity.romonLogin, activity.romonPassword, activity);
                }
            }
            if (reply == null) {
                activity.finishWithMessage(activity.getString(R.string.session_no_reply));
            } else if (reply.isError()) {
                activity.finishWithMessage(reply.getErrorMessage());
            } else if (activity.backPressedFlag) {
                // Back during the login abandoned it: the activity is gone.
                connection.close();
            } else {
                // The session's lists and value sets ask the router through this connection.
                ConfigParser.handler = connection;
                // The login reply tells who the router is; the home shows it.
                Router router = connection.getServiceManager();
                router.identity = reply.getStringOrDefault(RouterConnection.IDENTITY, "");
                router.boardName = reply.getStringOrDefault(RouterConnection.BOARD, "");
                router.setArchitecture(reply.getStringOrDefault(RouterConnection.ARCHITECTURE, ""));
                router.setVersion(reply.getStringOrDefault(RouterConnection.VERSION, ""));
                router.flags = reply.getIntOrDefault(RouterConnection.POLICY, 0);
                router.featureMask = reply.getIntOrDefault(RouterConnection.FEATURES, 0);
                activity.loadDefinitions(connection);
                ConnectionService.Companion.setActiveConnection(connection);
                ConnectionService.Companion.setSession(router);
                activity.runOnUiThread(new LoggedInRunnable(activity));
            }
        }
    }

    static class LoggedInRunnable implements Runnable {
        private final NorlarixActivity activity;

        LoggedInRunnable(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.findViewById(R.id.loading).setVisibility(View.GONE);
            activity.connectionStatusView.setText(activity.login + "@" + activity.address);
            activity.loaded = true;
            // The home: who the router is, and the rows that open its screens.
            activity.showFragment(new RouterFragment(), false);
            // The service polls the router's stats into the notification while the session lasts.
            ContextCompat.startForegroundService(activity, new Intent(activity, ConnectionService.class));
        }
    }

    static class FinishMessageRunnable implements Runnable {
        private final NorlarixActivity activity;
        private final String message;

        FinishMessageRunnable(NorlarixActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    static class ShowErrorRunnable implements Runnable {
        private final NorlarixActivity activity;
        private final String message;

        ShowErrorRunnable(NorlarixActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(activity).setTitle(R.string.session_error).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    static class ShowMessageRunnable implements Runnable {
        private final NorlarixActivity activity;
        private final String message;

        ShowMessageRunnable(NorlarixActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    static class DisconnectConfirmListener implements DialogInterface.OnClickListener {
        private final NorlarixActivity activity;

        DisconnectConfirmListener(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finishWithMessage("");
        }
    }

    static class DisconnectCancelListener implements DialogInterface.OnClickListener {
        private final NorlarixActivity activity;

        DisconnectCancelListener(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Closing the drawer folds its groups back.
     */
    static class DrawerListener extends DrawerLayout.SimpleDrawerListener {
        private final NorlarixActivity activity;

        DrawerListener(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            activity.hideGroups(activity.drawerLayout);
        }
    }

    /**
     * The user line of the new-terminal dialog shows only for SSH.
     */
    static class SshToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private final NorlarixActivity activity;
        private final View userGroup;

        SshToggleListener(NorlarixActivity activity, View userGroup) {
            this.activity = activity;
            this.userGroup = userGroup;
        }

        @Override
        public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
            userGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the screen of a drawer entry. The entry kinds that share this behaviour extend it.
     */
    static class EntryItemListener implements MenuItem.OnMenuItemClickListener {
        final NorlarixActivity activity;
        final ConfigGroup entry;

        EntryItemListener(NorlarixActivity activity, ConfigGroup entry) {
            this.activity = activity;
            this.entry = entry;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            activity.openMenuItem(entry);
            return true;
        }
    }

    static class DoItListener extends EntryItemListener {
        DoItListener(NorlarixActivity activity, ConfigGroup entry) {
            super(activity, entry);
        }
    }

    static class QueryListener extends EntryItemListener {
        QueryListener(NorlarixActivity activity, ConfigGroup entry) {
            super(activity, entry);
        }
    }

    static class ActionListener extends EntryItemListener {
        ActionListener(NorlarixActivity activity, ConfigGroup entry) {
            super(activity, entry);
        }
    }

    static class DefaultEntryListener extends EntryItemListener {
        DefaultEntryListener(NorlarixActivity activity, ConfigGroup entry) {
            super(activity, entry);
        }
    }

    static class TerminalListener implements MenuItem.OnMenuItemClickListener {
        private final NorlarixActivity activity;

        TerminalListener(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            activity.openTerminal("");
            return true;
        }
    }

    /**
     * A group with several entries shows them in place of the group list.
     */
    static class GroupListener implements MenuItem.OnMenuItemClickListener {
        private final NorlarixActivity activity;
        private final MenuGroup group;

        GroupListener(NorlarixActivity activity, MenuGroup group) {
            this.activity = activity;
            this.group = group;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            activity.navigationView.getMenu().setGroupVisible(0, false);
            activity.navigationView.getMenu().setGroupVisible(item.getGroupId(), true);
            activity.groupsHidden = true;
            return true;
        }
    }

    /**
     * A group without entries has nothing to open: the drawer folds back.
     */
    static class EmptyGroupListener implements MenuItem.OnMenuItemClickListener {
        private final NorlarixActivity activity;
        private final MenuGroup group;

        EmptyGroupListener(NorlarixActivity activity, MenuGroup group) {
            this.activity = activity;
            this.group = group;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            activity.hideGroups(activity.drawerLayout);
            return true;
        }
    }

    /**
     * The header's safe-mode switch; its state is what the drawer menu shows.
     */
    static class SafeModeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private final NorlarixActivity activity;

        SafeModeListener(NorlarixActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
            activity.hasSelectedIndex = isChecked;
        }
    }

    /**
     * Connect of the new-terminal dialog: a terminal on the router that opens Telnet or SSH to the
     * typed address.
     */
    static class ConnectTerminalListener implements View.OnClickListener {
        private final NorlarixActivity activity;
        private final RadioButton ssh;
        private final TextView user;
        private final TextView address;

        ConnectTerminalListener(NorlarixActivity activity, RadioButton ssh, TextView user, TextView address) {
            this.activity = activity;
            this.ssh = ssh;
            this.user = user;
            this.address = address;
        }

        @Override
        public void onClick(View v) {
            String target = address.getText().toString();
            activity.openTerminal(ssh.isChecked()
                    ? "/system ssh user=" + user.getText() + " " + target
                    : "/system telnet " + target);
        }
    }

    // --- added for FileManagerFragment ---
    private static final int OPEN_DOCUMENT = 996;
    private static final int CREATE_DOCUMENT = 995;
    // The router folder a picked file is uploaded into, and the router file a created document gets
    private String documentFolder = "";
    private String documentSource = "";

    /**
     * Lets the user pick a local file, which is then uploaded into the router's folder dir.
     */
    public void startOpenDocument(String dir) {
        documentFolder = dir;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, OPEN_DOCUMENT);
    }

    /**
     * Lets the user pick where to save the router's file fileName, which is then downloaded there.
     */
    public void startCreateDocument(String fileName) {
        documentSource = fileName;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName.substring(fileName.lastIndexOf('/') + 1));
        startActivityForResult(intent, CREATE_DOCUMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null || connection == null) {
            return;
        }
        if (requestCode == OPEN_DOCUMENT || requestCode == CREATE_DOCUMENT) {
            new Thread(new DocumentTransfer(this, connection, data.getData(), requestCode == OPEN_DOCUMENT)).start();
        }
    }

    /**
     * Uploads the picked document into documentFolder under its display name, or downloads
     * documentSource into the created one; off the UI thread, as the router's replies are waited for.
     */
    static class DocumentTransfer implements Runnable {
        private final NorlarixActivity activity;
        private final RouterConnection connection;
        private final android.net.Uri uri;
        private final boolean upload;

        DocumentTransfer(NorlarixActivity activity, RouterConnection connection, android.net.Uri uri, boolean upload) {
            this.activity = activity;
            this.connection = connection;
            this.uri = uri;
            this.upload = upload;
        }

        @Override
        public void run() {
            try {
                if (upload) {
                    byte[] bytes;
                    try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        bytes = out.toByteArray();
                    }
                    String folder = activity.documentFolder.replaceAll("^/+", "");
                    String name = folder + displayName();
                    if (connection.writeFile(name, bytes)) {
                        activity.showMessage(name);
                    } else {
                        activity.showError(activity.getString(R.string.feedback_err));
                    }
                } else {
                    byte[] bytes = connection.readFile(activity.documentSource);
                    if (bytes == null) {
                        activity.showError(activity.getString(R.string.feedback_err));
                        return;
                    }
                    try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                        out.write(bytes);
                    }
                    activity.showMessage(activity.documentSource);
                }
            } catch (java.io.IOException e) {
                activity.showError(e.getMessage());
            }
        }

        // The document's name as the picker shows it, else the last segment of its uri
        private String displayName() {
            try (android.database.Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return uri.getLastPathSegment();
        }
    }

    // --- added for DashboardAdapter ---
    /** Whether the session was opened in advanced mode, which gives the home its drawer button. */
    public boolean isDrawerEnabled() {
        return advanced;
    }

    /** Opens the modem settings (path 20,107), which a firmware upgrade over the USB modem needs. */
    public void openModemSetup() {
        openMenuItem(routerData().findAvailableItem(true, 20, 107));
    }
}
