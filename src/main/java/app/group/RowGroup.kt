/*
 * Describes a group row with ids, title, position and level. The expanded state of every group
 * lives in one shared map keyed by group id, so isExpanded reads and writes that map instead of
 * the instance.
 */
package app.group

import android.util.LongSparseArray

class RowGroup {

    var groupId = 0L

    var title: String = ""

    var parentId = 0L

    var position = 0L

    var level = 0

    var isExpanded: Boolean
        get() = GroupOps.isExpanded(groupId)
        set(value) = GroupOps.setExpanded(groupId, value)

    companion object GroupOps {
        var expandedGroups = LongSparseArray<Boolean>()
            private set

        fun isExpanded(id: Long): Boolean {
            // Ids that were never set read as collapsed.
            return expandedGroups[id, false]
        }

        fun setExpanded(id: Long, expanded: Boolean) {
            expandedGroups.put(id, expanded)
        }

        // Follows the chain of parent ids from the root; when no row matches, the first remaining row is taken
        fun sortByParent(dbrbs: MutableList<RowGroup>): Collection<RowGroup> {
            val list = ArrayList<RowGroup>()
            if (dbrbs.isNotEmpty()) {
                var last_parent = 0L
                // Consumes the caller's list, which is empty on return.
                while (dbrbs.isNotEmpty()) {
                    val last_row: RowGroup = dbrbs.firstOrNull { it.parentId == last_parent } ?: dbrbs[0]
                    last_parent = last_row.groupId
                    // Inserting at the front reverses the walk: row 5 (parent 0) then row 7
                    // (parent 5) come out as [7, 5].
                    list.add(0, last_row)
                    dbrbs.remove(last_row)
                }
            }
            return list
        }
    }
}
