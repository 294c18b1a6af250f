/*
 * Room's concrete form of AppDatabase. It builds the open helper whose callback creates, drops and
 * validates the two tables, registers those tables with the invalidation tracker, and lazily makes
 * one instance of each DAO. On open, Room compares the stored identity hash with the expected one
 * and runs the builder's migrations when the file is older. It then checks the live schema column
 * by column, and a mismatch produces a failed result that shows the expected and found tables.
 * clearAllTables empties both tables in one transaction, then checkpoints the WAL and vacuums the
 * file.
 */
package com.garlevan.android.tikapp.database;

import db.RouterboardDao;
import db.RouterboardDaoImpl;
import db.RouterboardGroupDao;
import db.RouterboardGroupDaoImpl;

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

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Written once, under the lock in getRouterboardDao. Volatile so a thread on the unlocked path
   * sees a fully built instance.
   */
  private volatile RouterboardDao _routerboardDao;

  private volatile RouterboardGroupDao _routerboardGroupDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 must equal the @Database version. The two strings at the end are the identity
    // hash, which is also written into room_master_table, and the legacy hash Room accepts for
    // older files.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // New installs get the version 4 layout directly with no migration. These columns must
        // equal the ones onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Routerboard` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `username` BLOB, `password` BLOB, `note` BLOB, `nextid` INTEGER NOT NULL, `groupid` INTEGER NOT NULL, `agent` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routerboard_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `nextid` INTEGER NOT NULL, `parentid` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash. On later opens RoomOpenHelper reads it back and refuses
        // to open a file whose hash differs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a47dcef66ab3789a540a8199914c8467')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used on destructive migration. Both tables are dropped before the listeners are told, so
        // callbacks see an empty schema.
        _db.execSQL("DROP TABLE IF EXISTS `Routerboard`");
        _db.execSQL("DROP TABLE IF EXISTS `routerboard_group`");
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
        // Stored before the invalidation tracker and the callbacks run, so each of them can use
        // the database through this instance.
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
        // Drops any FTS sync triggers Room created before a migration alters the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The arguments are name, type, notNull, primary key position, default and origin. id is
        // the only key column, and id, nextid and groupid are the only notNull ones.
        final HashMap<String, TableInfo.Column> _columnsRouterboard = new HashMap<String, TableInfo.Column>(8);
        _columnsRouterboard.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("username", new TableInfo.Column("username", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("password", new TableInfo.Column("password", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("note", new TableInfo.Column("note", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("nextid", new TableInfo.Column("nextid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("groupid", new TableInfo.Column("groupid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboard.put("agent", new TableInfo.Column("agent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRouterboard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRouterboard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRouterboard = new TableInfo("Routerboard", _columnsRouterboard, _foreignKeysRouterboard, _indicesRouterboard);
        // Reads the live table layout. For example, a file migrated by MIGRATION_2_3 has groupid
        // INTEGER NOT NULL, which matches the notNull true expected above.
        final TableInfo _existingRouterboard = TableInfo.read(_db, "Routerboard");
        // Any difference returns a failure, which RoomOpenHelper turns into an exception, so a
        // file with a stale schema is not used.
        if (! _infoRouterboard.equals(_existingRouterboard)) {
          return new RoomOpenHelper.ValidationResult(false, "Routerboard(com.garlevan.android.tikapp.modules.login.models.Routerboard).\n"
                  + " Expected:\n" + _infoRouterboard + "\n"
                  + " Found:\n" + _existingRouterboard);
        }
        final HashMap<String, TableInfo.Column> _columnsRouterboardGroup = new HashMap<String, TableInfo.Column>(4);
        _columnsRouterboardGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // name is the only notNull TEXT column, and MIGRATION_2_3 also declares it NOT NULL.
        _columnsRouterboardGroup.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboardGroup.put("nextid", new TableInfo.Column("nextid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouterboardGroup.put("parentid", new TableInfo.Column("parentid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRouterboardGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRouterboardGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRouterboardGroup = new TableInfo("routerboard_group", _columnsRouterboardGroup, _foreignKeysRouterboardGroup, _indicesRouterboardGroup);
        final TableInfo _existingRouterboardGroup = TableInfo.read(_db, "routerboard_group");
        if (! _infoRouterboardGroup.equals(_existingRouterboardGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "routerboard_group(com.garlevan.android.tikapp.modules.login.models.RouterboardGroup).\n"
                  + " Expected:\n" + _infoRouterboardGroup + "\n"
                  + " Found:\n" + _existingRouterboardGroup);
        }
        // Both tables matched, so opening goes on.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a47dcef66ab3789a540a8199914c8467", "8eb290aeadaebeea3a93c2d15ea39ab2");
    // The file name comes from the builder. The factory picks the concrete helper, so a SQLCipher
    // factory is what lets the instanceof checks in AppDatabase succeed.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists both tables so that writes through Room notify observers of queries on them. The empty
    // maps mean no views or shadow tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Routerboard","routerboard_group");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed in the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Routerboard`");
      _db.execSQL("DELETE FROM `routerboard_group`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint moves the WAL contents into the main file before VACUUM, so the freed
      // pages can be given back.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO reports the converter classes it needs, and Room checks that the builder supplied
    // them.
    _typeConvertersMap.put(RouterboardDao.class, RouterboardDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RouterboardGroupDao.class, RouterboardGroupDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // With no auto-migrations, only Migration objects given to the builder, such as those in
    // AppDatabase, can upgrade the file.
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public RouterboardDao getRouterboardDao() {
    // Double-checked locking: the unlocked read serves the usual case, and the second check under
    // the lock stops two threads from each creating a DAO.
    if (_routerboardDao != null) {
      return _routerboardDao;
    } else {
      synchronized(this) {
        if(_routerboardDao == null) {
          _routerboardDao = new RouterboardDaoImpl(this);
        }
        return _routerboardDao;
      }
    }
  }

  @Override
  public RouterboardGroupDao getRouterboardGroupDao() {
    // Same double-checked pattern as getRouterboardDao, using its own field.
    if (_routerboardGroupDao != null) {
      return _routerboardGroupDao;
    } else {
      synchronized(this) {
        if(_routerboardGroupDao == null) {
          _routerboardGroupDao = new RouterboardGroupDaoImpl(this);
        }
        return _routerboardGroupDao;
      }
    }
  }
}
