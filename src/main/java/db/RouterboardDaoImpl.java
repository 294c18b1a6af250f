/*
 * Implements RouterboardDao on a Room database, storing each NeighborInfo as an eight-column row
 * of the Routerboard table. Three entity adapters built in the constructor do the writes, each
 * inside its own transaction. The two queries read rows back by column name and copy every column
 * into a new NeighborInfo through its setters. The long fields map as getParentId to id, getNodeId
 * to nextid and getPriority to groupid. The three byte-array getters fill the username, password
 * and note blobs, and getDescription fills agent.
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

import app.group.NeighborInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouterboardDaoImpl implements RouterboardDao {
	private final RoomDatabase db;

	private final EntityInsertionAdapter<NeighborInfo> insertionAdapter;

	private final EntityDeletionOrUpdateAdapter<NeighborInfo> deletionAdapter;

	private final EntityDeletionOrUpdateAdapter<NeighborInfo> updateAdapter;

	public RouterboardDaoImpl(final RoomDatabase db) {
		this.db = db;
		this.insertionAdapter = new EntityInsertionAdapter<NeighborInfo>(db) {
			@Override
			protected String createQuery() {
				// nullif turns an id of 0 into NULL, which for a rowid key lets SQLite choose the
				// id. Any other id is stored as given, and a clash on an existing key aborts the
				// insert with an exception.
				return "INSERT OR ABORT INTO `Routerboard` (`id`,`address`,`username`,`password`,`note`,`nextid`,`groupid`,`agent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					NeighborInfo entity) {
				// Slots follow the column list above: 1 id, 2 address, 3 username, 4 password, 5
				// note, 6 nextid, 7 groupid, 8 agent.
				stmt.bindLong(1, entity.getParentId());
				if (entity.getDisplayName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getDisplayName());
				}
				// Absent arrays bind NULL, because the statement does not accept a null array in
				// bindBlob.
				if (entity.getIdentityBytes() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindBlob(3, entity.getIdentityBytes());
				}
				if (entity.getVersionBytes() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindBlob(4, entity.getVersionBytes());
				}
				if (entity.getBoardNameBytes() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindBlob(5, entity.getBoardNameBytes());
				}
				// Primitive long fields are bound directly, so nextid and groupid are never
				// written as NULL from here.
				stmt.bindLong(6, entity.getNodeId());
				stmt.bindLong(7, entity.getPriority());
				if (entity.getDescription() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, entity.getDescription());
				}
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<NeighborInfo>(
				db) {
			@Override
			protected String createQuery() {
				// Only the id is bound, so the other fields of the passed object need not match
				// the stored row.
				return "DELETE FROM `Routerboard` WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					NeighborInfo entity) {
				stmt.bindLong(1, entity.getParentId());
			}
		};
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<NeighborInfo>(
				db) {
			@Override
			protected String createQuery() {
				// The same getParentId value is bound to SET id and to the WHERE clause, so the
				// row is found by id and its id never changes. Every other column is overwritten,
				// with NULL for null fields.
				return "UPDATE OR ABORT `Routerboard` SET `id` = ?,`address` = ?,`username` = ?,`password` = ?,`note` = ?,`nextid` = ?,`groupid` = ?,`agent` = ? WHERE `id` = ?";
			}

			@Override
			protected void bind(SupportSQLiteStatement stmt,
					NeighborInfo entity) {
				stmt.bindLong(1, entity.getParentId());
				if (entity.getDisplayName() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, entity.getDisplayName());
				}
				if (entity.getIdentityBytes() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindBlob(3, entity.getIdentityBytes());
				}
				if (entity.getVersionBytes() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindBlob(4, entity.getVersionBytes());
				}
				if (entity.getBoardNameBytes() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindBlob(5, entity.getBoardNameBytes());
				}
				stmt.bindLong(6, entity.getNodeId());
				stmt.bindLong(7, entity.getPriority());
				if (entity.getDescription() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, entity.getDescription());
				}
				stmt.bindLong(9, entity.getParentId());
			}
		};
	}

	@Override
	public long insert(final NeighborInfo info) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// insertAndReturnId returns the new row's id. For example, an object with id 0 whose
			// row SQLite numbers 5 yields 5.
			final long _result = this.insertionAdapter.insertAndReturnId(info);
			this.db.setTransactionSuccessful();
			return _result;
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public void delete(final NeighborInfo nh) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// The deleted-row count from handle is ignored, so an unknown id deletes nothing and
			// raises no error.
			this.deletionAdapter.handle(nh);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public void update(final NeighborInfo nh) {
		this.db.assertNotSuspendingTransaction();
		this.db.beginTransaction();
		try {
			// If the update aborts on a constraint clash, the exception skips
			// setTransactionSuccessful and endTransaction rolls the change back.
			this.updateAdapter.handle(nh);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}

	@Override
	public NeighborInfo findByGroupId(final long parentid) {
		// Matches rows whose groupid column, written from getPriority, equals the argument and
		// whose nextid column, written from getNodeId, is 0. With no ORDER BY, which of several
		// matching rows comes first is not defined, and only that one is returned.
		final String _sql = "SELECT * FROM routerboard WHERE groupid == (?) AND nextid == 0";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, parentid);
		this.db.assertNotSuspendingTransaction();
		// false keeps the cursor as returned instead of copying it; null passes no cancellation
		// signal.
		final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
		try {
			// Indexes are looked up by name, so the mapping does not depend on the table's column
			// order. A missing column throws instead of giving -1.
			final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "id");
			final int _cursorIndexOfAddressText = CursorUtil.getColumnIndexOrThrow(
					_cursor, "address");
			final int _cursorIndexOfIdentityBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "username");
			final int _cursorIndexOfVersionBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "password");
			final int _cursorIndexOfBoardNameBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "note");
			final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "nextid");
			final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(
					_cursor, "groupid");
			final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(
					_cursor, "agent");
			final NeighborInfo _result;
			// Only the first row is used; an empty result returns null.
			if (_cursor.moveToFirst()) {
				_result = new NeighborInfo();
				// A NULL in a long column reads as 0 through getLong, so id, nextid and groupid
				// never come back as null.
				_result.setParentId(_cursor.getLong(_cursorIndexOfParentId));
				final String _tmpAddressText;
				if (_cursor.isNull(_cursorIndexOfAddressText)) {
					_tmpAddressText = null;
				} else {
					_tmpAddressText = _cursor.getString(_cursorIndexOfAddressText);
				}
				_result.setAddressText(_tmpAddressText);
				final byte[] _tmpIdentityBytes;
				if (_cursor.isNull(_cursorIndexOfIdentityBytes)) {
					_tmpIdentityBytes = null;
				} else {
					_tmpIdentityBytes = _cursor.getBlob(_cursorIndexOfIdentityBytes);
				}
				_result.setIdentityBytes(_tmpIdentityBytes);
				final byte[] _tmpVersionBytes;
				if (_cursor.isNull(_cursorIndexOfVersionBytes)) {
					_tmpVersionBytes = null;
				} else {
					_tmpVersionBytes = _cursor.getBlob(_cursorIndexOfVersionBytes);
				}
				_result.setVersionBytes(_tmpVersionBytes);
				final byte[] _tmpBoardNameBytes;
				if (_cursor.isNull(_cursorIndexOfBoardNameBytes)) {
					_tmpBoardNameBytes = null;
				} else {
					_tmpBoardNameBytes = _cursor.getBlob(_cursorIndexOfBoardNameBytes);
				}
				_result.setBoardNameBytes(_tmpBoardNameBytes);
				_result.setNodeId(_cursor.getLong(_cursorIndexOfNodeId));
				_result.setPriority(_cursor.getLong(_cursorIndexOfPriority));
				final String _tmpDescription;
				if (_cursor.isNull(_cursorIndexOfDescription)) {
					_tmpDescription = null;
				} else {
					_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
				}
				_result.setDescription(_tmpDescription);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			// The cursor is closed and the pooled query is returned to Room even if mapping
			// throws.
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<NeighborInfo> getAll() {
		final String _sql = "SELECT * FROM routerboard";
		// No placeholders, so the query is acquired with zero arguments.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
		try {
			final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "id");
			final int _cursorIndexOfAddressText = CursorUtil.getColumnIndexOrThrow(
					_cursor, "address");
			final int _cursorIndexOfIdentityBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "username");
			final int _cursorIndexOfVersionBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "password");
			final int _cursorIndexOfBoardNameBytes = CursorUtil.getColumnIndexOrThrow(
					_cursor, "note");
			final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(
					_cursor, "nextid");
			final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(
					_cursor, "groupid");
			final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(
					_cursor, "agent");
			// Presized to the row count. An empty table gives an empty list, never null.
			final List<NeighborInfo> _result = new ArrayList<NeighborInfo>(
					_cursor.getCount());
			// The cursor starts before the first row, so the first moveToNext lands on row one and
			// the loop stops after the last.
			while (_cursor.moveToNext()) {
				final NeighborInfo _item;
				_item = new NeighborInfo();
				_item.setParentId(_cursor.getLong(_cursorIndexOfParentId));
				final String _tmpAddressText;
				if (_cursor.isNull(_cursorIndexOfAddressText)) {
					_tmpAddressText = null;
				} else {
					_tmpAddressText = _cursor.getString(_cursorIndexOfAddressText);
				}
				_item.setAddressText(_tmpAddressText);
				final byte[] _tmpIdentityBytes;
				if (_cursor.isNull(_cursorIndexOfIdentityBytes)) {
					_tmpIdentityBytes = null;
				} else {
					_tmpIdentityBytes = _cursor.getBlob(_cursorIndexOfIdentityBytes);
				}
				_item.setIdentityBytes(_tmpIdentityBytes);
				final byte[] _tmpVersionBytes;
				if (_cursor.isNull(_cursorIndexOfVersionBytes)) {
					_tmpVersionBytes = null;
				} else {
					_tmpVersionBytes = _cursor.getBlob(_cursorIndexOfVersionBytes);
				}
				_item.setVersionBytes(_tmpVersionBytes);
				final byte[] _tmpBoardNameBytes;
				if (_cursor.isNull(_cursorIndexOfBoardNameBytes)) {
					_tmpBoardNameBytes = null;
				} else {
					_tmpBoardNameBytes = _cursor.getBlob(_cursorIndexOfBoardNameBytes);
				}
				_item.setBoardNameBytes(_tmpBoardNameBytes);
				_item.setNodeId(_cursor.getLong(_cursorIndexOfNodeId));
				_item.setPriority(_cursor.getLong(_cursorIndexOfPriority));
				final String _tmpDescription;
				if (_cursor.isNull(_cursorIndexOfDescription)) {
					_tmpDescription = null;
				} else {
					_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
				}
				_item.setDescription(_tmpDescription);
				// Each row becomes a fresh object, and the list keeps the cursor's order, which
				// the query does not fix.
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	public static java.util.List<Class<?>> getRequiredConverters() {
		// No converters are needed because every field maps directly to a long, string or blob
		// column.
		return Collections.emptyList();
	}
}
