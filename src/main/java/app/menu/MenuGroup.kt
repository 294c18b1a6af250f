/*
 * Holds one menu group: its identity fields, visibility flags, two icons, a Router used for action
 * lookups, and an ordered list of ConfigGroup items. Items arrive through addItem, which nests
 * QUERY, ACTION, DO_IT and SETUP items under the last active container item when there is one, and
 * otherwise appends them at top level. The activeItems, selectableItems and actionItems views are
 * new lists filtered from the children on every read. linkItems runs afterwards over all groups to
 * attach global items to their parents by id. Most setters return the group so calls can be
 * chained.
 */
package app.menu

import app.config.ConfigParser
import app.menu.ColorTheme as Icon
import app.menu.ConfigGroup as NameMap
import app.menu.filter.Router

class MenuGroup(val group: String, val name: String, val title: String, val order: Int) {
    private var hidden = false
    private var disabled = false
    /**
     * Both icons start as dirtyTheme(); effectiveIcon treats a dirty group icon as unset and falls
     * back to this one.
     */
    private var icon: Icon = Icon.dirtyTheme()
    private var groupIcon: Icon = Icon.dirtyTheme()
    /**
     * Serves both as the index searched by findAction and findActionInTab and as the input the
     * predicate is evaluated against in isAvailable.
     */
    var actionMap: Router = Router()
    var shortName = ""
    var description = ""
    /**
     * The secure session the group's values were read under, "" for a plain one. While it is set
     * a secret value always shows masked, whatever the hide-passwords setting says.
     */
    var session = ""
    var predicate: Predicate
        private set
    /**
     * Top-level items in insertion order; getItems hands out this same list, so callers that
     * change it change the group.
     */
    private val children = ArrayList<NameMap>()

    init {
        this.predicate = Predicate.create()
    }

    fun withPredicate(pred: Predicate): MenuGroup {
        this.predicate = pred
        return this
    }

    /**
     * The item is bound to this group through setService before it is placed. For example, if the
     * active items are containers A and B, an ACTION item becomes a child of B and is not stored
     * here; if there are no active items, it is appended to the top level like any other type.
     */
    fun addItem(map: NameMap): MenuGroup {
        map.setService(this)
        val list = this.activeItems
        if (list.isNotEmpty()) {
            if (map.type3 === ConfigParser.FieldType.QUERY ||
                map.type3 === ConfigParser.FieldType.ACTION ||
                map.type3 === ConfigParser.FieldType.DO_IT ||
                map.type3 === ConfigParser.FieldType.SETUP
            ) {
                // nested under the last active item instead of being added at top level
                list[list.size - 1].addChild(map)
                return this
            }
        }
        this.children.add(map)
        return this
    }

    /**
     * True only when the predicate accepts actionMap and neither hide() nor disable() has been
     * called.
     */
    val isAvailable: Boolean
        get() = this.predicate.evaluate(this.actionMap) && !this.hidden && !this.disabled

    fun findAction(service: String, action: String): NameMap? {
        return this.actionMap.findItemByName(service, action)
    }

    fun findActionInTab(service: String, action: String, tab: String): NameMap? {
        return this.actionMap.findItemInGroup(service, action, tab)
    }

    val effectiveIcon: Icon
        get() = if (this.groupIcon.isDirty) this.icon else this.groupIcon

    fun getIconValue(): Icon {
        return this.icon
    }

    fun getItems(): ArrayList<NameMap> {
        return this.children
    }

    override fun toString(): String {
        return "$group, $name, $title"
    }

    fun disable(): MenuGroup {
        this.disabled = true
        return this
    }

    fun setIcon(icon: Icon): MenuGroup {
        this.icon = icon
        return this
    }

    fun setGroupIcon(groupIcon: Icon): MenuGroup {
        this.groupIcon = groupIcon
        return this
    }

    fun hide(): MenuGroup {
        this.hidden = true
        return this
    }

    val isDisabled: Boolean
        get() = this.disabled

    val isHidden: Boolean
        get() = this.hidden

    /**
     * Falls back from shortName to name to title; for example, shortName "" and name "" returns
     * title.
     */
    val displayName: String
        get() {
            if (this.shortName.isEmpty()) {
                if (this.name.isEmpty()) return this.title
                return this.name
            }
            return this.shortName
        }

    /**
     * Non-interactive container items without the hide-if-empty flag. addItem uses the last of
     * these as the parent for nested action-like items.
     */
    val activeItems: ArrayList<NameMap>
        get() {
            val list = ArrayList<NameMap>()
            for (item in this.children) {
                if (!item.isInteractive && (item.isContainerType && !item.hasHideIfEmpty())) {
                    list.add(item)
                }
            }
            return list
        }

    /**
     * The same filter as activeItems, except that structural items also qualify.
     */
    val selectableItems: ArrayList<NameMap>
        get() {
            val list = ArrayList<NameMap>()
            for (item in this.children) {
                if (!item.isInteractive && ((item.isContainerType || item.isStructural) && !item.hasHideIfEmpty())) {
                    list.add(item)
                }
            }
            return list
        }

    /**
     * Unlike addItem's nesting rule, this set includes ALIAS but leaves out SETUP.
     */
    val actionItems: ArrayList<NameMap>
        get() {
            val list = ArrayList<NameMap>()
            for (item in this.children) {
                if (!item.isInteractive &&
                    (item.type3 === ConfigParser.FieldType.ACTION
                            || item.type3 === ConfigParser.FieldType.DO_IT
                            || item.type3 === ConfigParser.FieldType.QUERY
                            || item.type3 === ConfigParser.FieldType.ALIAS)
                ) {
                    list.add(item)
                }
            }
            return list
        }

    /**
     * For each global item, searches the top-level children of every group in list order and stops
     * at the first whose id equals the item's parent id. It then links the two both ways and
     * derives the item's full title from the parent. A global item with no match stays where it
     * is. resetState runs on every child, global or not.
     */
    fun linkItems(s2init: ArrayList<MenuGroup>) {
        for (item in this.children) {
            if (item.isGlobal) {
                var linked: NameMap? = null
                loop@ for (group in s2init) {
                    for (candidate in group.children) {
                        if (candidate.getId() == item.getParentId()) {
                            linked = candidate
                            break@loop
                        }
                    }
                }
                if (linked != null) {
                    linked.addChild(item)
                    item.setParent(linked)
                    item.setFullTitle(linked)
                }
            }
            item.resetState()
        }
    }
}
