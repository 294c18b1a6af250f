/*
 * Declares storage operations for ColumnConfig records looked up by path.
 */
package db;

import app.columns.ColumnConfig;

public interface ListConfigDao {
	void update(ColumnConfig columnConfig);

	ColumnConfig findByPath(String uriString);

	void deleteAll();

	void insert(final ColumnConfig... columnConfig);
}
