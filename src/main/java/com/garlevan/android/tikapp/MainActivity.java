package com.garlevan.android.tikapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import com.garlevan.android.tikapp.neighbor.NeighborFinder;

/**
 * Класс главной активити, при запуске появляется окно с полями для настроек.
 */
public class MainActivity extends android.support.v7.a.ag {

    /**
     * Shown in the snackbar text built at the end of onCreate.
     */
    public static String SUPPORT_EMAIL = "support@vendor.example";

    private Button connectButton;
    private Button neighborsButton;
    private Button saveButton;
    NeighborFinder neighborFinder;
    /**
     * These static fields are reassigned by every onCreate. loadPreferences and savePreferences
     * read them, so they must be set before either runs.
     */
    static EditText addressField;
    static EditText loginField;
    static EditText passwordField;
    static EditText noteField;
    /**
     * Stays 1 until the first onCreate stores the real display density.
     */
    public static float displayDensity = 1;
    private CheckBox keepPasswordBox;
    CheckBox secureBox;
    /**
     * Holds the handler that was the process default before crashHandler replaced it, so that
     * handler stays reachable.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private Thread.UncaughtExceptionHandler crashHandler = new CrashHandler(this);

    /**
     * Отмена открытой нотификации путем ее id.
     * @param context контекст
     */
    public static void cancelNotification(Context context) {
        // The id matches the one NorlarixActivity.showNotification posts under, so this removes that
        // status notification.
        NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancel(8291);
    }

    /**
     * Статическая инициализация нативных методов.
     */
    static {
        // Runs once, when the class is initialised. stlport_shared is loaded before native. A
        // missing library throws UnsatisfiedLinkError and the class fails to load.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("native");
    }

    /**
     * Если настройки есть в SharedPreferences, то они будут восстановлены.
     */
    private void loadPreferences() {
        // Missing keys fall back to the defaults shown, and both checkboxes default to checked.
        // Address and login are trimmed, but password and note are restored as stored.
        SharedPreferences s = getPreferences(MODE_PRIVATE);
        addressField.setText(s.getString("address", "192.168.88.1").trim());
        loginField.setText(s.getString("login", "admin").trim());
        passwordField.setText(s.getString("password", ""));
        noteField.setText(s.getString("note", ""));

        keepPasswordBox.setChecked(s.getBoolean("keep_passwd", true));
        secureBox.setChecked(s.getBoolean("secure", true));
    }

    /**
     * Путь к файлу со стек трейсом
     * @return путь
     */
    final String stackTraceLogPath() {
        String filePath;
        // getExternalFilesDir returns null when external storage is unavailable. Concatenation
        // then yields "null/", and the check below switches to the internal files directory, for
        // example files dir + "/trace.log".
        File logsDir = getExternalFilesDir("stacktrace");
        filePath = logsDir + "/";
        if (filePath.startsWith("null")) filePath = getFilesDir() + "/";
        filePath += "trace.log";
        return filePath;
    }

    /**
     * Метод сохранения настроек SharedPreferences.
     */
    public void savePreferences() {
        SharedPreferences s = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = s.edit();

        editor.putString("address", addressField.getText().toString().trim());
        editor.putString("login", loginField.getText().toString().trim());
        // The password is always written first. When keepPasswordBox is unchecked, the later put
        // to the same key in this editor wins and stores an empty string.
        editor.putString("password", passwordField.getText().toString());

        if (!keepPasswordBox.isChecked()) { editor.putString("password", ""); }

        editor.putBoolean("keep_passwd", keepPasswordBox.isChecked());
        editor.putBoolean("secure", secureBox.isChecked());
        editor.putString("note", noteField.getText().toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Метод при создании активити.
     * @param savedInstanceState опции инстанса
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g().b();

        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Static, so other classes see the density only after the first onCreate.
        displayDensity = metrics.density;

        // The previous handler is captured before it is replaced. Reversing these two lines would
        // record crashHandler itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        setContentView(R.layout.activity_main);
        final View window = findViewById(android.R.id.content);

        // Окраска statusbar в тон toolbar
        if (Build.VERSION.SDK_INT >= 21) {
            Window wind = this.getWindow();
            wind.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            wind.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            wind.setStatusBarColor(getResources().getColor(R.color.mikrotik_red_dark));
        }

        Log.d(" ", "--------------------------------------------------------------------------");
        Log.d(" ", " MMM      MMM       KKK                          TTTTTTTTTTT      KKK     ");
        Log.d(" ", " MMMM    MMMM       KKK                          TTTTTTTTTTT      KKK     ");
        Log.d(" ", " MMM MMMM MMM  III  KKK  KKK  RRRRRR     OOOOOO      TTT     III  KKK  KKK");
        Log.d(" ", " MMM  MM  MMM  III  KKKKK     RRR  RRR  OOO  OOO     TTT     III  KKKKK   ");
        Log.d(" ", " MMM      MMM  III  KKK KKK   RRRRRR    OOO  OOO     TTT     III  KKK KKK ");
        Log.d(" ", " MMM      MMM  III  KKK  KKK  RRR  RRR   OOOOOO      TTT     III  KKK  KKK");
        Log.d(" ", "--------------------------------------------------------------------------");


        // Views are bound first, then preferences are loaded, and only then are listeners
        // attached. That way the setText and setChecked calls in loadPreferences do not fire the
        // watchers and checkbox listeners.
        addressField = (EditText)findViewById(R.id.connectTo);
        loginField = (EditText)findViewById(R.id.login);
        passwordField = (EditText)findViewById(R.id.password);
        noteField = (EditText) findViewById(R.id.rb_note);
        keepPasswordBox = (CheckBox) findViewById(R.id.cb_keep_password);
        secureBox = (CheckBox) findViewById(R.id.cb_secure);

        // Загрузка настроек из SharedPreferences
        loadPreferences();

        // Отслеживание изменений текста в полях
        FieldWatcher fieldWatcher = new FieldWatcher(this);

        // Добавляем Listener-ы к чекбоксам
        keepPasswordBox.setOnCheckedChangeListener(new KeepPasswordListener(this));

        // Добавляем Listener-ы к чекбоксам
        secureBox.setOnCheckedChangeListener(new SecureListener(this));

        // Добавляем Listener-ы к полям
        addressField.addTextChangedListener(fieldWatcher);
        loginField.addTextChangedListener(fieldWatcher);
        passwordField.addTextChangedListener(fieldWatcher);

        // Добавляем Listener-ы к полям
        addressField.setOnFocusChangeListener(new AddressFocusListener(this));
        loginField.setOnFocusChangeListener(new LoginFocusListener(this));
        passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));

        // Поиск устройств в сети
        neighborFinder = new NeighborFinder(this);
        // A new finder is created and started on every onCreate.
        neighborFinder.start();

        // Кнопка для вызова списка обнаруженных устройств
        neighborsButton = (Button) findViewById(R.id.neighborsButton);
        neighborsButton.setOnClickListener(new NeighborsClickListener(this));


        connectButton  = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new ConnectClickListener(this));

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new SaveClickListener(this));

        // Fallback used if the package lookup fails. It still reaches ReportClickListener, but the
        // version TextView is only filled on success. Example: app name "X" and versionName "1.2"
        // give "X v1.2".
        String version = getString(R.string.app_name) + " <unknown version>";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

            version = getString(R.string.app_name) + " v" + version;
            TextView tv = (TextView)findViewById(R.id.version);
            tv.setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String text = "Send bug reports and suggestions to " + SUPPORT_EMAIL;

        Snackbar snackbar = Snackbar.a(window, text, 0);
        snackbar.a("Report", new ReportClickListener(this, version));
        View snackR = snackbar.a();
        TextView textView = (TextView) snackR.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.b();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the session notification before the activity is torn down.
        cancelNotification(this);
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        }
        if (addressField == findViewById(R.id.connectTo)) {
            addressField = null;
            loginField = null;
            passwordField = null;
            noteField = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
