/*
 * Lets the user view and change two saved preferences and clear cached files. onCreate binds the
 * rows and controls and shows the current values held in the static fields of AppSettings. It then
 * attaches click listeners, and every change writes the new value back into AppSettings and calls
 * AppSettings.save with this activity. The encoding row opens a dialog listing the platform's
 * charsets. The cache row asks for confirmation before deleting files under the app's files
 * directory.
 */
package com.garlevan.android.tikapp.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.core.AppSettings;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Views are looked up once in onCreate and kept so the listeners can read and update them
     * later.
     */
    private TextView activeEncodingView;
    private SwitchCompat hidePasswordsSwitch;
    private LinearLayout hidePasswordsLayout;
    private LinearLayout encodingLayout;
    private LinearLayout clearCacheLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        hidePasswordsLayout = (LinearLayout)findViewById(R.id.hidePasswords);
        encodingLayout = (LinearLayout) findViewById(R.id.encoding);
        clearCacheLayout = (LinearLayout) findViewById(R.id.clearCache);

        activeEncodingView = (TextView)findViewById(R.id.activeEncoding);
        hidePasswordsSwitch = (SwitchCompat)findViewById(R.id.hidePasswordsSwitch);

        // Seed the controls from AppSettings so the screen shows the saved state before any
        // listener can fire.
        activeEncodingView.setText(AppSettings.encoding);
        hidePasswordsSwitch.setChecked(AppSettings.hidePasswords);

        // The switch has already flipped itself when this runs, so isChecked gives the new value
        // to store.
        hidePasswordsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.hidePasswords = hidePasswordsSwitch.isChecked();
                AppSettings.save(SettingsActivity.this);
            }
        });

        // Tapping the surrounding row does not flip the switch, so it is toggled here and then
        // saved the same way as a direct tap on the switch.
        hidePasswordsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePasswordsSwitch.toggle();
                        AppSettings.hidePasswords = hidePasswordsSwitch.isChecked();
                        AppSettings.save(SettingsActivity.this);
                    }
                });
            }
        });


        encodingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charset.availableCharsets returns a sorted map keyed by canonical names, so the
                // list is alphabetical and keeps the same order each time the dialog opens.
                Set<String> s = Charset.availableCharsets().keySet();
                final String[] items = new String[s.size()];
                s.toArray(items);
                // Stays 0 when the stored encoding is not among the canonical names, so the
                // spinner then preselects the first charset; if the stored name is the fifth key,
                // the index becomes 4.
                int selectEncodingIndex = 0;
                for(int i =0; i< items.length; i++) {
                    if(items[i].equals(AppSettings.encoding)) {
                        selectEncodingIndex = i;
                        break;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setTitle(R.string.select_encoding);
                LayoutInflater layoutInflater = SettingsActivity.this.getLayoutInflater();
                View dialogView = layoutInflater.inflate(R.layout.encoding_dialog, null);
                builder.setView(dialogView);
                final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
                // The adapter and the OK handler share the same items array, so a spinner position
                // maps directly back to a charset name.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(selectEncodingIndex);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK applies the choice; Cancel has no listener and leaves
                        // AppSettings untouched.
                        AppSettings.encoding = items[spinner.getSelectedItemPosition()];
                        AppSettings.save(SettingsActivity.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refresh the label so it shows the newly saved name.
                                activeEncodingView.setText(AppSettings.encoding);
                            }
                        });
                    }
                });

                builder.create().show();
            }
        });


        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fall back to internal storage when no external files dir is available
                        String path = SettingsActivity.this.getExternalFilesDir("") + "/";
                        // When getExternalFilesDir returns null, string concatenation yields the
                        // text null followed by a slash, which this prefix test detects.
                        if (path.startsWith("null")) {
                            path = SettingsActivity.this.getFilesDir() + "/";
                        }
                        File f = new File(path);
                        File[] files = f.listFiles();
                        // Only subdirectories of the files directory are emptied; plain files at
                        // the top level are left in place.
                        for (File file : files) {
                            if (file.isDirectory()) {
                                // Deletes entries one level inside each subdirectory; File.delete
                                // returns false for a directory that still has content, so such a
                                // nested directory stays and is not logged.
                                String[] cachefiles = file.list();
                                for (int i = 0; i < cachefiles.length; i++) {
                                    File myFile = new File(file, cachefiles[i]);
                                    if (myFile.delete()) {
                                        // The log line names the parent subdirectory, once for
                                        // each entry removed.
                                        Log.d("RMCFG", file.getName() + " removed");
                                    }
                                }
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).setTitle(R.string.clear_cache).show();
            }
        });


    }

}
