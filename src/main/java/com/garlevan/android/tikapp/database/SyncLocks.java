package com.garlevan.android.tikapp.database;

/**
 * The lock the backup agent holds while the backup reads or the restore writes the database file.
 */
public class SyncLocks {
    public static final Object LOCK = new Object();
}
