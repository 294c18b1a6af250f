package app.columns

import app.config.ConfigParser.FieldType
import app.menu.ConfigGroup
import app.menu.FormField
import com.garlevan.android.tikapp.activities.MainActivity
import java.util.LinkedList

/**
 * Holds the column configuration for a single list path.
 * Each field entry is stored as "fieldName::tabId".
 */
class ColumnConfig {
    /** Menu path this configuration belongs to. */
    var path: String = ""

    /** Typed column entries, parsed from [showFields]. */
    val entries = mutableListOf<FieldEntry>()

    /**
     * Serialized column list in the form "fieldName::tabId;;fieldName::tabId;;…".
     * Special tokens: "__comments__", "__compact__", "__flags__", "__table__".
     * Setting this property re-parses [entries] immediately.
     */
    var showFields: String = ""
        set(value) { field = value; parseShowFields() }

    /**
     * These are substring checks, so a token is found anywhere in showFields, not only as a whole
     * entry.
     */
    val isCompact: Boolean get() = showFields.contains("__compact__")
    val isTable:   Boolean get() = showFields.contains("__table__")
    val isComments: Boolean get() = showFields.contains("__comments__")
    val isFlags:   Boolean get() = showFields.contains("__flags__")

    /** Single column entry: a field name and the tab it belongs to. */
    class FieldEntry(val field: String, val tab: String) {
        // Equality on both field and tab lets distinct() in updateFromEntries drop repeated
        // columns; hashCode must stay consistent with it.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FieldEntry) return false
            if (this.field != other.field) return false
            if (this.tab != other.tab) return false
            return true
        }

        override fun hashCode(): Int = field.hashCode() * 31 + tab.hashCode()

        override fun toString(): String = "$field::$tab"

        /** Returns true if this entry matches [lcf], treating an empty tab as a wildcard. */
        fun matches(lcf: FieldEntry): Boolean =
            this.field == lcf.field && (this.tab.isEmpty() || lcf.tab.isEmpty() || this.tab == lcf.tab)
    }

    /**
     * An empty showFields still yields one entry with an empty field name. Items without "::" get
     * an empty tab, and parts after a second "::" are dropped.
     */
    private fun parseShowFields() {
        entries.clear()
        for (item in showFields.split(";;")) {
            val fields = item.split("::")
            entries.add(FieldEntry(fields[0], fields.getOrNull(1) ?: ""))
        }
    }

    private fun getParsedEntries(): List<FieldEntry> {
        if (entries.isEmpty())
            parseShowFields()
        return entries
    }

    private fun updateFromEntries(entryList: List<FieldEntry>) {
        // distinct() builds a new list that keeps first occurrences. It does so before the setter
        // clears entries and re-parses, so entries itself can be passed here.
        showFields = entryList.distinct().joinToString(";;")
    }

    /** Appends [addfields] to the current column list. */
    fun addFields(addfields: ArrayList<FormField>) {
        for (cf in addfields) {
            entries.add(FieldEntry(cf.name, cf.tab))
        }
        updateFromEntries(entries)
    }

    /** Returns true if any column entry matches [name] by field name (tab-agnostic). */
    fun containsField(name: String): Boolean {
        for (lcf in entries) {
            if (lcf.field == name) return true
        }
        return false
    }

    /** Rebuilds the column list from a config group's highlight fields. */
    fun loadFromMap(cmap: ConfigGroup) {
        val listItems = ArrayList<FieldEntry>()
        if (cmap.hasComment() && MainActivity.listShowComments)
            listItems.add(FieldEntry("__comments__", ""))
        if (MainActivity.listCompact)
            listItems.add(FieldEntry("__compact__", ""))
        if (MainActivity.listShowFlags)
            listItems.add(FieldEntry("__flags__", ""))
        if (MainActivity.listTable)
            listItems.add(FieldEntry("__table__", ""))
        for (cf in cmap.highlights) {
            // A highlight with no width is shown only when it is the field named by
            // labelOwner.firstText.
            if (cf.width <= 0 && (cmap.labelOwner.firstText.isEmpty() or (cmap.labelOwner.firstText != cf.name))) continue
            listItems.add(FieldEntry(cf.name, cf.tab))
        }
        updateFromEntries(listItems)
    }

    /** Removes [rmfields] from the current column list, preserving order of remaining columns. */
    fun removeFields(rmfields: ArrayList<FormField>) {
        val lrm = ArrayList<FieldEntry>()
        for (cf in rmfields) {
            lrm.add(FieldEntry(cf.name, cf.tab))
        }
        val lentries = ArrayList<FieldEntry>()
        for (entry in getParsedEntries()) {
            var keep = true
            for (lc in lrm) {
                if (entry.matches(lc)) {
                    keep = false
                    break
                }
            }
            if (keep)
                lentries.add(entry)
        }
        updateFromEntries(lentries)
    }

    /** Returns true if [cfield] is in the column list, optionally matching by tab as well. */
    fun hasField(cfield: FormField): Boolean {
        for (f in entries) {
            // Only an empty tab on the stored entry acts as a wildcard here. Unlike matches, an
            // empty tab on cfield matches only an empty stored tab.
            if (f.field == cfield.name && (f.tab.isEmpty() || f.tab == cfield.tab))
                return true
        }
        return false
    }
}

/**
 * The column config comes from the shared list config store when there is one; otherwise it is
 * built from this group.
 */
public fun ConfigGroup.getListNames(includeLabel: Boolean, keepTabs: Boolean): LinkedList<String> {
  val config: ColumnConfig
  if (MainActivity.listConfigDatabase != null) {
    config = MainActivity.listConfigDatabase!!.getOrCreateConfig(this)
  } else {
    config = ColumnConfig()
    config.loadFromMap(this)
  }
  val scrub = type3.equals("query")
  val menus = LinkedList<String>()
  for (item in getItems()) {
    val dup = item.name
    val isLabel = dup == labelOwner.firstText && includeLabel
    // Skips unnamed and item fields, non-public fields unless they are the label field and
    // includeLabel is set, and the label field when includeLabel is false.
    if (item.isNonPublic && !isLabel || item.name.isEmpty() || item.type2 === FieldType.ITEM
        || !scrub && !includeLabel && dup == labelOwner.firstText || dup.isEmpty()) {
      continue
    }
    if (config.hasField(item)) {
      if (keepTabs) {
        // With keepTabs, each entry is the field name followed by "::" and its mapTab.
        val actualName = dup + "::" + item.mapTab
        menus.add(actualName)
      } else {
        menus.add(dup)
      }
    }
  }
  return menus
}
