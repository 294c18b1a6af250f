/*
 * Declares storage operations for NeighborInfo records: keyed insert, update, delete, lookup and
 * listing.
 */
package db;

import app.group.NeighborInfo;

import java.util.List;

public interface RouterboardDao {
	NeighborInfo findByGroupId(long parentid);

	long insert(NeighborInfo info);

	void delete(NeighborInfo nh);

	void update(NeighborInfo nh);

	List<NeighborInfo> getAll();
}
