/*
 * Implements the Room database that stores one table, ListConfig, with one row per `path` and its
 * `showfields` text. createOpenHelper hands Room an open-helper delegate at schema version 2: it
 * creates or drops the tables, forwards lifecycle events to the callbacks in the inherited
 * mCallbacks list, and on open checks that the stored schema matches the expected one. onOpen
 * stores the database in the inherited mDatabase and starts the invalidation tracker that
 * createInvalidationTracker built for ListConfig. The DAO is created lazily, once per database
 * instance, and shared by every caller of getListConfigDao.
 */
package com.garlevan.android.tikapp.database;

import db.ListConfigDao;
import db.ListConfigDaoImpl;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ListConfigDatabase_Impl extends ListConfigDatabase {
  /**
   * Volatile, so the unlocked read in getListConfigDao sees a DAO that another thread assigned
   * inside the synchronized block.
   */
  private volatile ListConfigDao _listConfigDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version number passed here is compared by RoomOpenHelper with the stored version, and
    // the first hash string below must match the one written to room_master_table in
    // createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `path` is the primary key, so saving a second config for the same path replaces or
        // conflicts rather than adding a row; neither column accepts null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ListConfig` (`path` TEXT NOT NULL, `showfields` TEXT NOT NULL, PRIMARY KEY(`path`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps exactly one identity row, which Room reads on
        // later opens to detect a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56b38c6e9eacc20beb2d1a16f007312b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ListConfig`");
        // The null check skips notification when no callback list is set; each registered callback
        // is told that the data was dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the tracker and callbacks run, so they work against the
        // database that was just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run; Room recreates the ones it
        // needs after opening.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema mirrors the CREATE statement: both columns NOT NULL, `path` at
        // primary-key position 1, `showfields` at 0 (not in the key), with no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsListConfig = new HashMap<String, TableInfo.Column>(2);
        _columnsListConfig.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListConfig.put("showfields", new TableInfo.Column("showfields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysListConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesListConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoListConfig = new TableInfo("ListConfig", _columnsListConfig, _foreignKeysListConfig, _indicesListConfig);
        // TableInfo.read gets the real table layout from the open database, and equals compares
        // columns, foreign keys and indices.
        final TableInfo _existingListConfig = TableInfo.read(_db, "ListConfig");
        if (! _infoListConfig.equals(_existingListConfig)) {
          // A mismatch returns false with the expected and found layouts in the message, so
          // opening fails instead of running on a wrong schema.
          return new RoomOpenHelper.ValidationResult(false, "ListConfig(com.garlevan.android.tikapp.modules.advanced.models.ListConfig).\n"
                  + " Expected:\n" + _infoListConfig + "\n"
                  + " Found:\n" + _existingListConfig);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "56b38c6e9eacc20beb2d1a16f007312b", "16862f8d59ae188d78417e69be9a6a59");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables and no views, the tracker watches only the ListConfig table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ListConfig");
  }

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM below are blocking disk work, so they must not run on the
    // main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ListConfig`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is closed even when the DELETE throws.
      super.endTransaction();
      // The WAL checkpoint moves committed pages into the main file before VACUUM. VACUUM cannot
      // run inside a transaction, so it is skipped when the caller still holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by DAO class so Room can check that every converter the DAO implementation needs was
    // supplied to the builder.
    _typeConvertersMap.put(ListConfigDao.class, ListConfigDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist, so both the spec set and the migration list are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  @Override
  public ListConfigDao getListConfigDao() {
    // Double-checked locking: the fast path avoids the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each creating one.
    if (_listConfigDao != null) {
      return _listConfigDao;
    } else {
      synchronized(this) {
        if(_listConfigDao == null) {
          _listConfigDao = new ListConfigDaoImpl(this);
        }
        return _listConfigDao;
      }
    }
  }
}
