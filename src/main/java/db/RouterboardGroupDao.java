/*
 * Declares insert, update, delete and lookup operations for stored RowGroup records.
 */
package db;

import app.group.RowGroup;

import java.util.List;

public interface RouterboardGroupDao {
	long insert(RowGroup rowgroup);

	void update(RowGroup nh);

	void delete(RowGroup group);

	List<RowGroup> getAll();

	RowGroup getLast();
}
