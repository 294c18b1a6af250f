/*
 * Implements ListConfigDao on a Room database, storing each ColumnConfig as a ListConfig row with
 * path and showfields text columns. The adapters and the shared delete statement are built once in
 * the constructor and reused by every call. Each write method runs its adapter inside its own
 * transaction. findByPath maps the first matching row back into a new ColumnConfig.
 */
package db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.columns.ColumnConfig;

import java.util.Collections;
import java.util.List;

public final class ListConfigDaoImpl implements ListConfigDao {
	private final RoomDatabase db;

	private final EntityInsertionAdapter<ColumnConfig> insertionAdapter;

	private final EntityDeletionOrUpdateAdapter<ColumnConfig> deletionAdapter;

	private final EntityDeletionOrUpdateAdapter<ColumnConfig> updateAdapter;

	/**
	 * Compiled once and reused by deleteAll; each acquire must be paired with a release.
	 */
	private final SharedSQLiteStatement deleteAllStatement;

	public ListConfigDaoImpl(final RoomDatabase db) {
		this.db = db;
		this.insertionAdapter = new EntityInsertionAdapter<ColumnConfig>(db) {
			@Override
			protected String createQuery() {
				// A row that clashes with an existing row on a unique or primary key replaces it
				// instead of failing the insert.
				return "INSERT OR REPLACE INTO `ListConfig` (`path`,`showfields`) VALUES (?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					ColumnConfig entity) {
				if (entity.getPath() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, entity.getPath());
				}
				if (entity.getShowFields() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getShowFields());
				}
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ColumnConfig>(
				db) {
			@Override
			protected String createQuery() {
				return "DELETE FROM `ListConfig` WHERE `path` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					ColumnConfig entity) {
				if (entity.getPath() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, entity.getPath());
				}
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<ColumnConfig>(
				db) {
			@Override
			protected String createQuery() {
				// Path is bound both as the new value and as the WHERE key, so the row is matched
				// by its current path and only showfields can change.
				return "UPDATE OR ABORT `ListConfig` SET `path` = ?,`showfields` = ? WHERE `path` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					ColumnConfig entity) {
				if (entity.getPath() == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, entity.getPath());
				}
				if (entity.getShowFields() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getShowFields());
				}
				if (entity.getPath() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, entity.getPath());
				}
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// SQLite table names are case-insensitive, so listconfig here names the same table
				// as `ListConfig` in the adapters.
				final String _query = "DELETE FROM listconfig;";
				return _query;
			}
		};
	}

	@Override
	public void insert(final ColumnConfig... columnConfig) {
		// Room's check that this blocking call is not made from inside a coroutine-suspending
		// transaction.
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// If any entity fails, setTransactionSuccessful is skipped and endTransaction rolls
			// back the whole call, so the varargs are stored all or nothing. An empty array writes
			// nothing.
			this.insertionAdapter.insert(columnConfig);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public void update(final ColumnConfig columnConfig) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// The changed-row count from handle is dropped, so a config whose path has no row
			// changes nothing and raises no error.
			this.updateAdapter.handle(columnConfig);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public ColumnConfig findByPath(final String uriString) {
		// A null uriString binds NULL, and path = NULL is never true in SQL, so the method then
		// returns null.
		final String _sql = "SELECT * FROM listconfig WHERE path = (?) LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (uriString == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, uriString);
		}
		this.db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
		try {
			final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(
					_cursor, "path");
			final int _cursorIndexOfShowFields = CursorUtil.getColumnIndexOrThrow(
					_cursor, "showfields");
			final ColumnConfig _result;
			if (_cursor.moveToFirst()) {
				_result = new ColumnConfig();
				final String _tmpPath;
				if (_cursor.isNull(_cursorIndexOfPath)) {
					_tmpPath = null;
				} else {
					_tmpPath = _cursor.getString(_cursorIndexOfPath);
				}
				_result.setPath(_tmpPath);
				final String _tmpShowFields;
				if (_cursor.isNull(_cursorIndexOfShowFields)) {
					_tmpShowFields = null;
				} else {
					_tmpShowFields = _cursor.getString(_cursorIndexOfShowFields);
				}
				_result.setShowFields(_tmpShowFields);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			// The cursor is closed and the pooled query is handed back to Room even when mapping
			// throws.
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteAll() {
		this.db.assertNotSuspendingTransaction();
		// acquire returns the shared compiled statement. The outer finally releases it even if the
		// transaction fails.
		final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
		try {
			this.db.beginTransaction();
			try {
				_stmt.executeUpdateDelete();
				this.db.setTransactionSuccessful();
			} finally {
				this.db.endTransaction();
			}
		} finally {
			this.deleteAllStatement.release(_stmt);
		}
	}

	public static java.util.List<Class<?>> getRequiredConverters() {
		// No type converters are needed because both columns are plain strings.
		return Collections.emptyList();
	}
}
