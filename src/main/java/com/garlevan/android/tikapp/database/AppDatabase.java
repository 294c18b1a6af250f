/*
 * Declares the Room database with two entities at schema version 4 and abstract getters for its
 * two DAOs. It supplies the migrations from 2 to 3 and from 3 to 4. It also lets callers change or
 * reset the encryption key of the open database at runtime, when that database is a SQLCipher one.
 */
package com.garlevan.android.tikapp.database;

import db.RouterboardDao;
import db.RouterboardGroupDao;

import android.util.Log;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.group.NeighborInfo;
import app.group.RowGroup;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

@Database(entities = {NeighborInfo.class, RowGroup.class}, version = 4, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract RouterboardDao getRouterboardDao();
    public abstract RouterboardGroupDao getRouterboardGroupDao();

    // Fixed key bytes that removePassword installs in place of a user password.
    public static final byte[] DEFAULT_PASSWORD = "\u00ad".getBytes();

    // Column types and nullability set here must match what the generated open helper validates.
    // Otherwise opening fails right after the migration.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE routerboard  ADD COLUMN groupid INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE TABLE routerboard_group ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    " name TEXT NOT NULL, " +
                    " nextid INTEGER NOT NULL DEFAULT 0, " +
                    " parentid INTEGER NOT NULL DEFAULT 0" +
                    ");");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get an empty agent, while freshly created tables declare no default
            // for this column.
            database.execSQL("ALTER TABLE routerboard  ADD COLUMN agent TEXT DEFAULT ''");
        }
    };

    public void removePassword() {
        try {
            // getWritableDatabase opens the database first if it is not already open, so this can
            // fail on the old key.
            SupportSQLiteDatabase db =  this.getOpenHelper().getWritableDatabase();
            // Only a SQLCipher database is rekeyed. Any other helper leaves the key unchanged and
            // returns without error.
            if (db instanceof SQLiteDatabase) {
                SQLiteDatabase sd = (SQLiteDatabase) db;
                sd.changePassword(DEFAULT_PASSWORD);
            }
        } catch (Exception e) {
            Log.e("AppDatabase", "removePassword failed", e);
            // The failure is logged and then rethrown unchecked, so the caller still sees it.
            throw new RuntimeException(e);
        }
    }

    public void setPassword(String password) {
        try {
            SupportSQLiteDatabase db = this.getOpenHelper().getWritableDatabase();
            if (db instanceof SQLiteDatabase) {
                SQLiteDatabase sd = (SQLiteDatabase) db;
                // Uses the String overload, unlike removePassword, which passes raw bytes.
                sd.changePassword(password);
            }
        } catch (Exception e) {
            Log.e("AppDatabase", "setPassword failed", e);
            throw new RuntimeException(e);
        }
    }
}
