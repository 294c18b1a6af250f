// Stand-in for SQLCipher's open helper factory. The real library (net.zetetic:sqlcipher-android)
// is native code built for Android only and cannot run on this JVM. This one opens the database
// through Android's own SQLite (androidx.sqlite's framework helper) and does NOT encrypt the file.
// It does keep the passphrase as SQLCipher does: a database created with one passphrase is refused
// with another (see SQLiteDatabase), and the callbacks and getWritableDatabase hand out the
// stand-in SQLiteDatabase, whose changePassword rekeys.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final byte[] password;

    public SupportOpenHelperFactory(byte[] password) {
        this.password = password;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new SupportHelper(configuration, password.clone());
    }

    private static final class SupportHelper implements SupportSQLiteOpenHelper {

        private final SupportSQLiteOpenHelper helper;
        private SQLiteDatabase database;

        SupportHelper(Configuration configuration, byte[] password) {
            final Callback callback = configuration.callback;
            Callback keyed = new Callback(callback.version) {
                @Override
                public void onConfigure(SupportSQLiteDatabase db) {
                    // The key is checked before anything reads the file, as SQLCipher does.
                    SQLiteDatabase.checkKey(db, password);
                    callback.onConfigure(wrap(db));
                }

                @Override
                public void onCreate(SupportSQLiteDatabase db) {
                    callback.onCreate(wrap(db));
                }

                @Override
                public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    callback.onUpgrade(wrap(db), oldVersion, newVersion);
                }

                @Override
                public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    callback.onDowngrade(wrap(db), oldVersion, newVersion);
                }

                @Override
                public void onOpen(SupportSQLiteDatabase db) {
                    callback.onOpen(wrap(db));
                }

                @Override
                public void onCorruption(SupportSQLiteDatabase db) {
                    callback.onCorruption(wrap(db));
                }
            };
            helper = new FrameworkSQLiteOpenHelperFactory().create(new Configuration(
                    configuration.context, configuration.name, keyed,
                    configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery));
        }

        /** One stand-in per open connection, so callers always see the same object. */
        private synchronized SQLiteDatabase wrap(SupportSQLiteDatabase db) {
            if (database == null || !database.wraps(db)) {
                database = new SQLiteDatabase(db);
            }
            return database;
        }

        @Override
        public String getDatabaseName() {
            return helper.getDatabaseName();
        }

        @Override
        public void setWriteAheadLoggingEnabled(boolean enabled) {
            helper.setWriteAheadLoggingEnabled(enabled);
        }

        @Override
        public SupportSQLiteDatabase getWritableDatabase() {
            return wrap(helper.getWritableDatabase());
        }

        @Override
        public SupportSQLiteDatabase getReadableDatabase() {
            return wrap(helper.getReadableDatabase());
        }

        @Override
        public void close() {
            helper.close();
        }
    }
}
