/*
 * Keeps a process-wide Room database of column configurations per list and returns the stored
 * config for a menu group. On the first request for a group it builds a default config and saves
 * it. The save runs on a background thread. A timestamp field makes later lookups wait until that
 * insert finishes or 500 ms have passed, so the next call can find the stored row.
 */
package com.garlevan.android.tikapp.database;

import app.menu.ConfigGroup;

import db.ListConfigDao;

import app.columns.ColumnConfig;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities={ColumnConfig.class}, version=2, exportSchema=false)
public abstract class ListConfigDatabase extends RoomDatabase {
	// Built lazily by getInstance. clearInstance drops the reference, so the next getInstance
	// builds a new database.
	private static ListConfigDatabase _instance = null;
	private volatile long lockUntil = 0;

	public static void clearInstance() {
		_instance = null;
	}

	public static ListConfigDatabase getInstance(Context context) {
		if (_instance == null) {
			// Uses the application context so no activity is held. Schema version changes wipe the
			// data instead of migrating it.
			_instance = Room.databaseBuilder(context.getApplicationContext(), ListConfigDatabase.class, "mtlistconfig")
					.allowMainThreadQueries()
					.fallbackToDestructiveMigration()
					.build();
		}
		return _instance;
	}

	public abstract ListConfigDao getListConfigDao();

	public ColumnConfig getOrCreateConfig(ConfigGroup group) {
		final String path = group.getFullPath();

		// Wait until a pending insert has finished or its 500 ms window has passed
		while (lockUntil > System.currentTimeMillis());

		ListConfigDao dao = this.getListConfigDao();
		ColumnConfig config = dao.findByPath(path);

		if (config == null) {
			config = new ColumnConfig();
			config.setPath(path);
			// The defaults are filled in from the group before the row is saved.
			config.loadFromMap(group);

			final ColumnConfig finalConfig = config;
			// Set before the thread starts, so the next call waits at once.
			this.lockUntil = System.currentTimeMillis() + 500;

			new Thread(new Runnable() {
				@Override
				public void run() {
					ListConfigDatabase.this.getListConfigDao().insert(finalConfig);
					// Cleared only after insert returns. If insert throws, the wait instead ends
					// once the 500 ms window passes.
					lockUntil = 0;
				}
			}).start();
		}

		return config;
	}
}
