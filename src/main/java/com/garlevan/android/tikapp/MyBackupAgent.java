package com.garlevan.android.tikapp;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.garlevan.android.tikapp.database.SyncLocks;

import java.io.IOException;

/**
 * Backup and restore agent implementation for Google's
 * Android Backup Service.
 */
public class MyBackupAgent extends BackupAgentHelper {

    /** A key to uniquely identify the set of backup data */
    static final String PREFS_BACKUP_KEY = "prefs";
    /**
     * These keys tag each helper's data in the backup set, so renaming one leaves restore unable
     * to match data from earlier backups.
     */
    static final String DATABASE_BACKUP_KEY = "db";

    // Allocate a helper and Add it to the backup agent
    @Override
    public void onCreate() {
        // the preferences the app keeps its settings in
        SharedPreferencesBackupHelper prefs =
                new SharedPreferencesBackupHelper(this, "login", "settings", "mtmp", "db", "devices");
        addHelper(PREFS_BACKUP_KEY, prefs);

        // its Room databases (saved routers, list columns) with their write-ahead logs, which hold
        // the latest changes while a database is open; named relative to the files folder
        FileBackupHelper db = new FileBackupHelper(this,
                "../databases/mtrboards", "../databases/mtrboards-wal", "../databases/mtlistconfig", "../databases/mtlistconfig-wal");
        addHelper(DATABASE_BACKUP_KEY, db);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper performs backup
        synchronized (SyncLocks.LOCK) {
            // Code that also synchronizes on SyncLocks.LOCK cannot run while the files are being
            // read for backup.
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper restores the file
        synchronized (SyncLocks.LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
