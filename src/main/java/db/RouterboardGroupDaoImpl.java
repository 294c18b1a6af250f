/*
 * Implements RouterboardGroupDao on a Room database, keeping each RowGroup as a row of
 * routerboard_group with columns id, name, nextid and parentid. Writes go through entity adapters
 * built once in the constructor, each call in its own transaction. Reads copy columns by name into
 * new RowGroup objects. Field and column names differ: getGroupId fills id, getTitle fills name,
 * getParentId fills nextid and getPosition fills parentid, and reads use the matching setters.
 */
package db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.group.RowGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouterboardGroupDaoImpl implements RouterboardGroupDao {
	private final RoomDatabase db;

	private final EntityInsertionAdapter<RowGroup> insertionAdapter;

	private final EntityDeletionOrUpdateAdapter<RowGroup> deletionAdapter;

	private final EntityDeletionOrUpdateAdapter<RowGroup> updateAdapter;

	public RouterboardGroupDaoImpl(final RoomDatabase db) {
		this.db = db;
		this.insertionAdapter = new EntityInsertionAdapter<RowGroup>(db) {
			@Override
			protected String createQuery() {
				// nullif turns a group id of 0 into NULL so SQLite can choose the key; a new
				// RowGroup with id 0 comes back from insert with its assigned row id. A clash on a
				// unique key aborts with an exception.
				return "INSERT OR ABORT INTO `routerboard_group` (`id`,`name`,`nextid`,`parentid`) VALUES (nullif(?, 0),?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, RowGroup entity) {
				stmt.bindLong(1, entity.getGroupId());
				if (entity.getTitle() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getTitle());
				}
				// Slot 3 is the nextid column and slot 4 is parentid, so a RowGroup's parent id is
				// stored in nextid and its position in parentid.
				stmt.bindLong(3, entity.getParentId());
				stmt.bindLong(4, entity.getPosition());
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<RowGroup>(db) {
			@Override
			protected String createQuery() {
				return "DELETE FROM `routerboard_group` WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, RowGroup entity) {
				// Deletion matches on id alone; the other fields of the passed group are not
				// checked.
				stmt.bindLong(1, entity.getGroupId());
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<RowGroup>(db) {
			@Override
			protected String createQuery() {
				// The id is bound to both SET and WHERE, so an update finds the row by its id and
				// leaves that id unchanged while overwriting name, nextid and parentid.
				return "UPDATE OR ABORT `routerboard_group` SET `id` = ?,`name` = ?,`nextid` = ?,`parentid` = ? WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt, RowGroup entity) {
				stmt.bindLong(1, entity.getGroupId());
				if (entity.getTitle() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getTitle());
				}
				stmt.bindLong(3, entity.getParentId());
				stmt.bindLong(4, entity.getPosition());
				stmt.bindLong(5, entity.getGroupId());
			}
		};
	}

	@Override
	public long insert(final RowGroup rowgroup) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// A failure skips setTransactionSuccessful, so endTransaction rolls the insert back
			// and the exception reaches the caller.
			final long _result = this.insertionAdapter
					.insertAndReturnId(rowgroup);
			this.db.setTransactionSuccessful();
			return _result;
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public void update(final RowGroup nh) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// The changed-row count from handle is ignored, so a group with an unknown id updates
			// nothing without an error.
			this.updateAdapter.handle(nh);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public void delete(final RowGroup group) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// The deleted-row count is ignored, so deleting an id that is not stored is not an
			// error.
			this.deletionAdapter.handle(group);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public List<RowGroup> getAll() {
		final String _sql = "SELECT * FROM routerboard_group";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
		try {
			final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "id");
			final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(
					_cursor, "name");
			final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "nextid");
			final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(
					_cursor, "parentid");
			// Presized to the row count. An empty table yields an empty list, and order is
			// whatever the cursor returns.
			final List<RowGroup> _result = new ArrayList<RowGroup>(
					_cursor.getCount());
			while (_cursor.moveToNext()) {
				final RowGroup _item;
				_item = new RowGroup();
				_item.setGroupId(_cursor.getLong(_cursorIndexOfGroupId));
				final String _tmpTitle;
				if (_cursor.isNull(_cursorIndexOfTitle)) {
					_tmpTitle = null;
				} else {
					_tmpTitle = _cursor.getString(_cursorIndexOfTitle);
				}
				_item.setTitle(_tmpTitle);
				// nextid is read into setParentId and parentid into setPosition, mirroring how
				// insert and update write them. A NULL in these long columns reads as 0.
				_item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
				_item.setPosition(_cursor.getLong(_cursorIndexOfPosition));
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public RowGroup getLast() {
		// Selects groups whose nextid column, filled from getParentId, is 0. If several match,
		// only the first row the cursor yields is returned; if none match, the result is null.
		final String _sql = "SELECT * FROM routerboard_group WHERE nextid == 0";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
		try {
			final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "id");
			final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(
					_cursor, "name");
			final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "nextid");
			final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(
					_cursor, "parentid");
			final RowGroup _result;
			if (_cursor.moveToFirst()) {
				_result = new RowGroup();
				_result.setGroupId(_cursor.getLong(_cursorIndexOfGroupId));
				final String _tmpTitle;
				if (_cursor.isNull(_cursorIndexOfTitle)) {
					_tmpTitle = null;
				} else {
					_tmpTitle = _cursor.getString(_cursorIndexOfTitle);
				}
				_result.setTitle(_tmpTitle);
				_result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
				_result.setPosition(_cursor.getLong(_cursorIndexOfPosition));
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	public static List<Class<?>> getRequiredConverters() {
		// No converters are needed because every field is a long or a string.
		return Collections.emptyList();
	}
}
