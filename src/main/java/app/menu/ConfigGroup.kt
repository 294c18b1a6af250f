/*
 * Holds one group of a menu configuration tree: its fields, tabs, conditions, icons, child groups
 * and linked map groups, plus many scalar settings. Fields enter through addField, addTabField,
 * addItem, replaceField or mergeFrom, which sort them into the default or named tabs, the main
 * item list or the tab-field list, and which expand DECK fields into a tab plus its page fields.
 * Many getters treat an empty or sentinel value as unset and ask the parent group instead, so the
 * parent link should be set before those getters are read. Lookups scan the tab fields with their
 * children first, then the items with theirs, and return the first match. Nearly every setter
 * returns the group so calls can be chained.
 */
package app.menu

import android.util.SparseArray
import app.codes.NovaValue
import app.config.ConfigParser
import app.config.ConfigParser.FieldType
import app.menu.filter.Router
import app.menu.message.Message
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.LinkedList
import java.util.TreeMap

public class ConfigGroup @JvmOverloads constructor(group: String = "", name: String = "", title: String = "", e: Int = 999) : Cloneable {
  /**
   * Raised only by the mark methods (hasDefaultTab by addField), and read by the has and is
   * getters. Only visited is ever set back to false, by resetState or copyFrom.
   */
  private var hidden: Boolean = false
  private var visited: Boolean = false
  private var checkable: Boolean = false
  private var hideIfEmpty: Boolean = false
  private var hasSeparator = false
  private var locked: Boolean = false
  private var expandable = false
  private var hasDefaultTab = false
  private var noItems = false
  private var resetOnExit: Boolean = false
  private var keepOpen: Boolean = false
  /**
   * Cache filled lazily by getItemId. Once set, including to the invalid value, it is never
   * recomputed.
   */
  private var selectedItem: NovaValue? = null
  private var menuFlags = 0
  private var maxItems = 0
  /**
   * Returned by getActionCommand.
   */
  private var lastRow: Int = 0
  private var maxCount: Int = 0
  private var defaultValue: Any? = null
  private var rowCount = 0
  private var sortOrder = 0
  /**
   * Must be set through setService before addToService is called, which dereferences it with !!.
   */
  public var service: MenuGroup? = null
    private set
  /**
   * Every inheriting getter walks this link up to the root, so a cycle here would recurse until
   * the stack overflows.
   */
  private var parent: ConfigGroup? = null
  private var hasWide: Boolean = false
  private var hasNav: Boolean = false
  private var hasFile: Boolean = false
  private var hasTree: Boolean = false
  private var isTop: Boolean = false
  private var width: Int = 999
  /**
   * The starting values of color and height are compared against in setFieldType and usesRawItems.
   * Changing them here means changing those checks too.
   */
  private var columns: Int = 16646148
  private var color: Int = 16646146
  private var height: Int = 16646147
  private val id: Int = 16646149
  private var pos: Int = -1
  /**
   * -1 means unset, and getNextCount then asks the parent.
   */
  private var nextCount: Int = -1
  private var offset = 128
  private var spacing = -1
  /**
   * -1 means unset for depth. setAutoRefresh also writes this field.
   */
  private var index: Int = -1
  /**
   * An empty array means "use the parent's path" in getPath.
   */
  private var path: IntArray = IntArray(0)
  /**
   * Icons keyed by an int. entry reads key 0, and getEntryAt reads any key, each falling back to
   * the parent when the key is absent.
   */
  private val icons: SparseArray<ColorTheme> = SparseArray()
  /**
   * Only the root's map is consulted, by getNextPrefix.
   */
  private val nextPrefix: TreeMap<String, Long> = TreeMap()
  private var shortTitle: String = ""
  private var longTitle: String = ""
  private var tabName: String = ""
  private var name: String = ""
  private var openText: String = ""
  private var fieldType: FieldType = FieldType.UNKNOWN
  private var title: String = ""
  private var group: String = ""
  private var alias: String = ""
  private var typeOn: String = ""
  private var prefix: String = ""
  private var treeOn: String = ""
  private var iconOn: String = ""
  private var uptime: String = ""
  /**
   * An empty composer means labelOwner uses the parent's composer.
   */
  private var label: TextComposer = TextComposer()
  private var inherit: String = ""
  private var generic: String = ""
  private var confirm: String = ""
  private var highlight: String = ""
  private var fullTitle: String = ""
  private var unused: String = ""
  private var errorPrefix: String = ""
  private val colors: ArrayList<Style> = ArrayList()
  /**
   * Key fields from addKey. allChildren returns them followed by every ancestor's.
   */
  private val fields: ArrayList<FormField> = ArrayList()
  /**
   * Main field list. Entries added through addField carry the tab they were added under as mapTab.
   */
  private val items: ArrayList<FormField> = ArrayList()
  /**
   * Fields that name a tab, filled by addTabField and searched first by the name and id lookups.
   */
  private val tabFields: ArrayList<FormField> = ArrayList()
  private val conditions: ArrayList<FormField> = ArrayList()
  /**
   * Never empty inside this class, because init adds the default tab. addField and addTabField
   * attach untabbed fields to the last entry, so the order in which tabs and fields are added
   * decides their tab.
   */
  private val tabs: ArrayList<FormField> = ArrayList()
  private var statuses: ArrayList<FormField> = ArrayList()
  /**
   * Starts as the always-true predicate, so a group with no predicate set matches any router.
   */
  private var predicate: Predicate = Predicate(Predicate.getTypeTrue())
  /**
   * Child groups; descendants lists them depth-first, each before its own children.
   */
  private val children: ArrayList<ConfigGroup> = ArrayList()
  private val maps: ArrayList<ConfigGroup> = ArrayList()

  init {
    this.group = group
    this.name = name
    this.title = title
    this.width = e
    // every group starts with an unnamed default tab
    this.tabs.add(FormField(""))
  }

  /**
   * A TAB field with priority 0 gets the current tab count as its priority: after the default tab
   * and two tabs it gets 3. A field that names a tab is stored as is. Any other field is tagged
   * with the last tab's name and stored.
   */
  public fun addTabField(cfield: FormField): ConfigGroup {
    if (cfield.type2 == FieldType.TAB) {
      if (cfield.priority == 0) {
        cfield.withPriority(this.tabs.size)
      }
      this.tabs.add(cfield)
    } else if (cfield.tab.isNotEmpty()) {
      this.tabFields.add(cfield)
    } else {
      val tab = tabs[tabs.size - 1]
      val c = cfield.withTab(tab.name)
      this.tabFields.add(c)
    }
    return this@ConfigGroup
  }
  /**
   * Returns the first field in allItems whose name and mapTab equal the query's, and whose id
   * equals it, unless the query's id is invalid, in which case any id matches.
   */
  private fun findMatchingField(field: FormField): FormField? {
    for (f in allItems) if (f.name == field.name) {
      if (f.mapTab == field.mapTab) {
        if (field.id.isInvalid || field.id.equalsValue(f.id)) {
          return f
        }
      }
    }
    return null
  }

  /**
   * Uses identity on the enum, and returns the first field in allItems order, children included.
   */
  private fun findFieldByType(type: FieldType): FormField? {
    for (f in allItems) if (f.type2 === type) {
      return f
    }
    return null
  }

  /**
   * Each tab field followed by all of its children, so nested fields are searched as well.
   */
  public val tabs2: ArrayList<FormField>
    get() {
      val l: ArrayList<FormField> = ArrayList()
      for (c in this.tabFields) {
        l.add(c)
        if (c.hasChildren()) {
          val sub = c.allChildren
          l.addAll(sub)
        }
      }
      return l
    }
  public fun setMaxObjsMsg(maxobjsmsg: String): ConfigGroup {
    this.unused = maxobjsmsg
    return this@ConfigGroup
  }
  /**
   * Because tab fields are searched first, a tab field hides an item of the same name.
   */
  public fun findFieldByName(name: String): FormField? {
    for (f in this.tabs2) if (f.name == name) {
      return f
    }
    for (f in allItems) if (f.name == name) {
      return f
    }
    return null
  }

  public fun setNameValue(name: String): ConfigGroup {
    this.name = name
    return this@ConfigGroup
  }
  /**
   * A same-named field matches when it has no tab, when the caller passes an empty tab, or when
   * the tabs are equal. For name "x" and tab "b", a field "x" in tab "a" is skipped, but a field
   * "x" with no tab is returned.
   */
  public fun findFieldInTab(name: String, tab: String): FormField? {
    for (f in this.tabs2) {
      if (f.name == name) {
        if (f.tab.isEmpty()) {
          return f
        }
        if (tab.isEmpty()) {
          return f
        }
        if (f.tab == tab) {
          return f
        }
      }
    }
    for (f in allItems) if (f.name == name) {
      if (f.tab.isEmpty()) {
        return f
      }
      if (tab.isEmpty()) {
        return f
      }
      if (f.tab == tab) {
        return f
      }
    }
    return null
  }
  public fun markNoItems(): ConfigGroup {
    this.noItems = true
    return this@ConfigGroup
  }
  /**
   * The first element is the name and the second the tab. Elements after the second are ignored,
   * and an empty list throws IndexOutOfBoundsException.
   */
  public fun findFieldByPath(name: List<String>): FormField? {
    if (name.size > 1) {
      return findFieldInTab(name[0], name[1])
    }
    return findFieldByName(name[0])
  }
  public fun getHeight(): Int {
    return this.height
  }
  public fun markVisited() {
    this.visited = true
  }
  /**
   * Same order as findFieldByName: tab fields first, then items, compared by id value.
   */
  public fun findFieldById(id: NovaValue): FormField? {
    for (f in this.tabs2) if (f.id.equalsValue(id)) {
      return f
    }
    for (f in allItems) if (f.id.equalsValue(id)) {
      return f
    }
    return null
  }
  public fun getLastRow(): Int {
    return this.lastRow
  }
  public fun markCheckable(): ConfigGroup {
    this.checkable = true
    return this@ConfigGroup
  }
  public fun getStatuses(): ArrayList<FormField> {
    return this.statuses
  }
  public fun setOpenText(open: String): ConfigGroup {
    this.openText = open
    return this@ConfigGroup
  }
  /**
   * Searches this group's conditions, then each ancestor's, nearest first.
   */
  public fun findCondition(name: String): FormField? {
    for (c in this.conditions) if (c.name == name) {
      return c
    }
    if (this.parent != null) {
      return this.parent!!.findCondition(name)
    }
    return null
  }
  /**
   * Root display name, an underscore, then the inherited path joined by underscores. A root "Net"
   * with path [2, 5] gives "Net_2_5"; an empty path everywhere gives "Net_".
   */
  public val fullPath: String
    get() {
      return this@ConfigGroup.root.displayName + "_" + getPath().joinToString("_")
    }
  public fun markTree(): ConfigGroup {
    this.hasTree = true
    return this@ConfigGroup
  }
  /**
   * With an empty group on the field, the action is looked up by open text and tab alone.
   * Otherwise the group narrows the search. The result may be null.
   */
  public fun addToService(f: FormField): ConfigGroup? {
    val group = f.group
    val action = f.open
    val tab = f.tab
    if (group.isEmpty()) {
      return service!!.findAction(action, tab)
    }
    return service!!.findActionInTab(group, action, tab)
  }
  public fun getTabs(): ArrayList<FormField> {
    return this.tabs
  }
  public fun setParent(parent: ConfigGroup): ConfigGroup {
    this.parent = parent
    return this@ConfigGroup
  }
  public fun setFullTitle(fulltitle: String): ConfigGroup {
    this.fullTitle = fulltitle
    return this@ConfigGroup
  }
  public fun getFullTitle(): String {
    return fullTitle
  }
  public fun getTitle(): String {
    return this@ConfigGroup.title
  }
  public fun setPath(vararg path: Int): ConfigGroup {
    this.path = path
    return this@ConfigGroup
  }
  public fun setGeneric(generic: String): ConfigGroup {
    this.generic = generic
    return this@ConfigGroup
  }
  /**
   * The long form of getName: long title, else short title, else title, else name.
   */
  public val displayName: String
    get() {
      val name = getName(true)
      return name
    }
  public fun setPathArray(path: IntArray): ConfigGroup {
    this.path = path
    return this@ConfigGroup
  }
  /**
   * Only top-level DO_IT items; their children are not searched.
   */
  public val selectables: ArrayList<FormField>
    get() {
      val l:ArrayList<FormField> = ArrayList()
      for (i in this.items) if (i.type2 == FieldType.DO_IT) {
        l.add(i)
      }
      return l
    }
  /**
   * Long and short titles count only when longFormat is true. With false, or when both are empty,
   * the title is returned unless it is empty, and then the name.
   */
  public fun getName(longFormat: Boolean): String {
    var name: String?
    var longName: String?
    var shortName: String?
    name = this.name
    longName = this.longTitle
    shortName = this.shortTitle
    if (longFormat && !longName.isNullOrEmpty()) {
      return longName!!
    }
    if (longFormat && !shortName.isNullOrEmpty()) {
      return shortName!!
    }
    if (this.title.isEmpty()) {
      return name!!
    }
    return this.title
  }
  public fun setMaxItems(k: Int): ConfigGroup {
    this.maxItems = k
    return this@ConfigGroup
  }
  public fun getId(): Int {
    return this@ConfigGroup.id
  }
  /**
   * Flattened view: each item followed by all of its children. Used by most lookups.
   */
  public val allItems: ArrayList<FormField>
    get() {
      val items1 = ArrayList<FormField>()
      for (item in items) {
        items1.add(item)
        if (item.hasChildren()) {
          val children = item.allChildren
          items1.addAll(children)
        }
      }
      return items1
    }
  public fun setPredicate(pred: Predicate): ConfigGroup {
    this.predicate = pred
    return this@ConfigGroup
  }
  /**
   * The nearest index that is not -1, walking up the parents. It is -1 when no group in the chain
   * sets one.
   */
  public val depth: Int
    get() {
      var z = this.index
      if (z == -1 && this.parent != null) {
        z = this.parent!!.depth
      }
      return z
    }
  /**
   * Resolves once: the field named by this group's own treeOn (not the inherited one) supplies the
   * id when that id is an integer. Otherwise the invalid value is cached and returned on every
   * later call.
   */
  public fun getItemId(): NovaValue {
    if (this.selectedItem == null) {
      if (treeOn.isNotEmpty()) {
        val id1 = findFieldByName(treeOn)?.id
        if (id1 != null) {
          if (id1.isInteger) {
            this.selectedItem = id1
          }
        }
      }
    }
    if (this.selectedItem == null) {
      this.selectedItem = NovaValue.invalidValue()
    }
    return this.selectedItem!!
  }
  public fun setPrefix(prefix: String): ConfigGroup {
    this.prefix = prefix
    return this@ConfigGroup
  }
  /**
   * Own key fields first, then the parent's list, so the root's keys come last.
   */
  public val allChildren: ArrayList<FormField>
    get() {
      val group = ArrayList(this.fields)
      if (this.parent != null) {
        group.addAll(this.parent!!.allChildren)
      }
      return group
    }
  /**
   * An empty treeOn means "ask the parent". The root's value, possibly empty, ends the walk.
   */
  public fun getTreeOn(): String {
    if (this.treeOn.isEmpty()) {
      if (this.parent != null) {
        return this.parent!!.getTreeOn()
      }
    }
    return this.treeOn
  }
  public fun setWidth(e: Int): ConfigGroup {
    this.width = e
    return this@ConfigGroup
  }
  public fun getMaxCount(): Int {
    return this.maxCount
  }
  public val type3: FieldType
    get() = this.fieldType
  public fun markKeepOpen(): ConfigGroup {
    this.keepOpen = true
    return this@ConfigGroup
  }
  public fun getChildren(): ArrayList<ConfigGroup> {
    return this@ConfigGroup.children
  }
  public fun getTypeOn(): String {
    if (this.typeOn.isEmpty()) {
      if (this.parent != null) {
        return this.parent!!.getTypeOn()
      }
    }
    return this.typeOn
  }
  public fun setSortOrder(s: Int): ConfigGroup {
    this.sortOrder = s
    return this@ConfigGroup
  }
  /**
   * Pre-order walk: each child, then that child's descendants, before the next child.
   */
  public val descendants: ArrayList<ConfigGroup>
    get() {
      val groups = ArrayList<ConfigGroup>()
      for (c in children) {
        groups.add(c)
        val temp = c.descendants
        groups.addAll(temp)
      }
      return groups
    }
  public fun getTypeText(): String {
    return this.typeOn
  }
  public fun setRow(r: Int): ConfigGroup {
    this.rowCount = r
    return this@ConfigGroup
  }
  public fun getMenuFlags(): Int {
    return this.menuFlags
  }
  /**
   * Inherited variant. getNextNum returns this group's raw value, including -1.
   */
  public fun getNextCount(): Int {
    var z = this.nextCount
    if (z == -1 && this.parent != null) {
      z = this.parent!!.getNextCount()
    }
    return z
  }
  public fun markHideIfEmpty(): ConfigGroup {
    this.hideIfEmpty = true
    return this@ConfigGroup
  }
  public fun getColors(): ArrayList<Style> {
    return this@ConfigGroup.colors
  }
  public fun getNextNum(): Int {
    return this.nextCount
  }
  /**
   * Replaces only when an existing match has an equal id and the new field is an override. The new
   * field then takes the old one's priority, and the old field is removed while the new one is
   * appended at the end rather than in the old position. In all other cases the field is simply
   * appended, even if a same-named field is already present.
   */
  public fun replaceField(cfield: FormField): ConfigGroup {
    val b = findMatchingField(cfield)
    if (b != null && b.id.equalsValue(cfield.id)) {
      if (cfield.isOverride) {
        cfield.withPriority(b.priority)
        items.remove(b)
        items.add(cfield)
      } else {
        addItem(cfield)
      }
    } else {
      addItem(cfield)
    }
    return this@ConfigGroup
  }
  /**
   * An empty confirm text falls back to the nearest ancestor with one.
   */
  public fun getConfirm(): String {
    if (confirm.isEmpty()) {
      if (parent != null) {
        return parent!!.getConfirm()
      }
    }
    return confirm
  }
  public fun setColumns(f: Int): ConfigGroup {
    this.columns = f
    return this@ConfigGroup
  }
  public fun markWide(): ConfigGroup {
    this.hasWide = true
    return this@ConfigGroup
  }
  /**
   * Top-level CONTEXTMENU entries from the items, then from the tab fields. Children are not
   * searched.
   */
  public val contextMenus: ArrayList<FormField>
    get() {
      val l:ArrayList<FormField> = ArrayList()
      for (item in items) if (item.type2 === FieldType.CONTEXTMENU) {
        l.add(item)
      }
      for (item in tabFields) if (item.type2 === FieldType.CONTEXTMENU) {
        l.add(item)
      }
      return l
    }
  public fun setColor(g: Int): ConfigGroup {
    this.color = g
    return this@ConfigGroup
  }
  public fun setService(service: MenuGroup): ConfigGroup {
    this.service = service
    return this@ConfigGroup
  }
  public fun getItems(): ArrayList<FormField> {
    return this.items
  }
  public fun setGroup(group: String): ConfigGroup {
    this.group = group
    return this@ConfigGroup
  }
  /**
   * The message carries this group's height, which is also the value of getSetCommand, and the
   * inherited path.
   */
  public fun newMessage(dynamic: Boolean, i: Int): Message {
    val message = Message(dynamic, height, getPath())
    message.setIndex(i)
    return message
  }
  /**
   * First the flagged fields, hidden ones included, that have value codes. Then the top-level
   * items whose type is a flag type or COMMENT.
   */
  public val visibleFields: List<FormField>
    get() {
      val l:ArrayList<FormField> = ArrayList()
      for (c in this.getAllFlagged(true)) if (c.valueCodes.isNotEmpty()) {
        l.add(c)
      }
      for (c in this.items) if (c.type2 in flagTypes || c.type2 === FieldType.COMMENT) {
        l.add(c)
      }
      return l
    }
  public fun hasColors(): Boolean {
    return !colors.isEmpty()
  }
  public fun setShortTitle(s: String) {
    this.shortTitle = s
  }
  public fun getShortTitle(): String {
    return this.shortTitle
  }
  public fun getGeneric(): String {
    return this.generic
  }
  public fun hasComment(): Boolean {
    return findFieldByType(FieldType.COMMENT) != null
  }
  public fun setLabel(b: TextComposer) {
    this.label = b
  }
  /**
   * Returns columns, the same value as getAllCommand.
   */
  public val position: Int
    get() {
      return this.columns
    }
  /**
   * Runs one allItems scan per entry in flagTypes and stops at the first type found.
   */
  public fun hasAnyStatus(): Boolean {
    for (flags in flagTypes) if (findFieldByType(flags) != null) {
      return true
    }
    return false
  }
  public fun setLongTitle(s: String) {
    this.longTitle = s
  }
  public fun getHighlight(): String {
    if (this.highlight.isEmpty()) {
      if (this.parent != null) {
        return this.parent!!.getHighlight()
      }
    }
    return this.highlight
  }
  public fun hasParent(): Boolean {
    return this.parent != null
  }
  public fun setHeight(h: Int): ConfigGroup {
    this.height = h
    return this@ConfigGroup
  }
  /**
   * Routes a field by type. If this group or any ancestor is wide, the field is first made
   * read-only; a hard filter marks the default tab as present.
   */
  public fun addField(cfield: FormField): ConfigGroup {
    if (cfield.isHardFilter()) {
      this.hasDefaultTab = true
    }
    if (isWide()) {
      cfield.withRo()
    }
    // The DECK field itself is not stored. Its synthesized tab and its page fields are added
    // instead.
    if (cfield.type2 == FieldType.DECK) {
      // a deck becomes a tab whose visibility follows the values of its pages
      if (cfield.name.isNotEmpty()) {
        val top = FormField(cfield.name).setTypeByName("tab")
        val cond = cfield.selon
        top.withSelon(cond)
        top.withOn(cfield.on)
        // The tab's predicate accepts every value listed by any page. Pages with vals [1, 2] and
        // [3] give an in-list predicate over [1, 2, 3].
        if (cond != null) {
          var children: MutableList<Int> = ArrayList()
          var children2: List<FormField> = cfield.children
          for (field in children2) {
            for (ival in field.vals) {
              children.add(ival)
            }
          }
          val children3 = children.toTypedArray()
          val pred = Predicate(Predicate.getTypeInList(), children3)
          top.setPredicate(pred)
        }
        // Recursing sends the new tab through the TAB branch, so it becomes the last tab and the
        // page fields added below land in it.
        this.addField(top)
      }
      val children = cfield.children

      for (child in children) {
        val aliases = child.children
        for (alias in aliases) {
          if (alias.type2 == FieldType.ALIAS) {
            // an alias appends its values to the field of the same name
            val base = findFieldByName(alias.name)
            val length = base!!.vals.size + alias.vals.size
            val newVals = IntArray(length)
            System.arraycopy(base!!.vals, 0, newVals, 0, base!!.vals.size)
            System.arraycopy(alias.vals, 0, newVals, base!!.vals.size, alias.vals.size)
            val copy = newVals.copyOf(length)
            base!!.withVals(*copy)
            continue
          }
          // Non-alias page fields go through addField again, so nested decks and tabs are handled
          // too.
          this.addField(alias)
        }
      }
      return this@ConfigGroup
    } else if (cfield.type2 === FieldType.TAB) {
      if (cfield.priority == 0) {
        cfield.withPriority(this.tabs.size)
      }
      this.tabs.add(cfield)
    } else if (cfield.type2 === FieldType.FILE) {
      // A FILE field only raises hasFile, which hasNavFlag reads. The field is not stored.
      this.hasFile = true
    } else {
      // Tags the field with the current last tab as its mapTab before storing it.
      val tab = tabs[tabs.size - 1]
      val x = cfield.withMapTab(tab)
      this.items.add(x)
    }
    return this@ConfigGroup
  }
  /**
   * The icon at key 0 of the nearest group that has one. SparseArray returns null for a missing
   * key, which triggers the parent lookup.
   */
  public val entry: ColorTheme?
    get() {
      var found: ColorTheme? = this.icons[0]
      if (found == null && this.parent != null) {
        found = this.parent!!.entry
      }
      return found
    }
  /**
   * Checks only top-level items, unlike the type lookups that go through allItems.
   */
  public fun hasStatus(): Boolean {
    for (f in this.items) {
      if (f.type2 === FieldType.STATUS) {
        return true
      }
    }
    return false
  }
  /**
   * Collections.sort is stable, so tabs of equal priority keep the order in which they were added.
   */
  public fun sortTabs() {
    Collections.sort(this.tabs, TabOrderComparator())
  }
  /**
   * Bypasses addField: no tab is assigned and DECK or TAB fields are stored as plain items.
   */
  public fun addChildren(children: ArrayList<FormField>) {
    this.items.addAll(children)
  }
  public fun getEntryAt(i: Int): ColorTheme? {
    var entry = this.icons[i]
    if (entry == null && this.parent != null) {
      entry = this.parent!!.getEntryAt(i)
    }
    return entry
  }
  public fun markNav(): ConfigGroup {
    this.hasNav = true
    return this@ConfigGroup
  }
  public fun setLastRow(l: Int): ConfigGroup {
    this.lastRow = l
    return this@ConfigGroup
  }
  public fun addKey(field: FormField) {
    this.fields.add(field)
  }
  public fun getIconOn(): String {
    return this.iconOn
  }
  public fun setHighlight(highlight: String): ConfigGroup {
    this.highlight = highlight
    return this@ConfigGroup
  }
  public fun addStatus(status: FormField): ConfigGroup {
    this.statuses.add(status)
    return this@ConfigGroup
  }
  public fun addColor(color: Style) {
    this.colors.add(color)
  }
  public fun getIconMap(): SparseArray<ColorTheme> {
    return this.icons
  }
  public fun putIcon(i: Int, icon: ColorTheme): ConfigGroup {
    this.icons.put(i, icon)
    return this@ConfigGroup
  }
  public fun setTabName(tab: String): ConfigGroup {
    this.tabName = tab
    return this@ConfigGroup
  }
  public fun addCondition(cond: FormField): ConfigGroup {
    this.conditions.add(cond)
    return this@ConfigGroup
  }
  /**
   * An empty inherit name falls back to the nearest ancestor's.
   */
  public val effectiveInherit: String
    get() {
      if (0 == inherit.length) {
        if (null != parent) {
          return parent!!.effectiveInherit
        }
      }
      return inherit
    }
  public fun setIconOn(iconon: String): ConfigGroup {
    this.iconOn = iconon
    return this@ConfigGroup
  }
  public fun setTitle(title: String): ConfigGroup {
    this.title = title
    return this@ConfigGroup
  }
  public fun addItem(cfield: FormField): ConfigGroup {
    this.items.add(cfield)
    return this@ConfigGroup
  }
  /**
   * Skips unnamed, ITEM-typed and hidden fields, and non-public fields except the one the label's
   * first text names. With first text "host", a non-public "host" is kept and a non-public "port"
   * is dropped.
   */
  public val highlights: List<FormField>
    get() {
    val l = ArrayList<FormField>()
    for (f in this.items) {
      val notLabel = labelOwner.firstText.isEmpty() or (labelOwner.firstText != f.name)
      if (f.isNonPublic && notLabel || f.name.isEmpty() || f.type2 === FieldType.ITEM || f.isHide) {
        continue
      }
      l.add(f)
    }
    return l
  }
  /**
   * setFieldType is used so that an ITEM type also changes the color and height defaults. The path
   * is copied, the field's cmd becomes the menu flags, and visited is set from isNonGlobal.
   */
  public fun copyFrom(f: FormField) {
    this.setFieldType(f.type2)
    setPath(*f.path.copyOf())
    setMenuFlags(f.cmd)
    this.visited = f.isNonGlobal()
  }
  public fun setTreeOn(treeon: String): ConfigGroup {
    this.treeOn = treeon
    return this@ConfigGroup
  }
  /**
   * Concatenates collectFields from each top-level item, in item order.
   */
  public fun getAllFlagged(includeHidden: Boolean): List<FormField> {
    val l = ArrayList<FormField>()
    for (field in this.items) {
      val fields = field.collectFields(includeHidden)
      l.addAll(fields)
    }
    return l
  }
  public fun setInherit(inherit: String): ConfigGroup {
    this.inherit = inherit
    return this@ConfigGroup
  }
  /**
   * For ITEM, color and height are swapped to the item defaults only while they still hold their
   * starting values. A value set earlier through setColor or setHeight is kept, and a later setter
   * call overrides the default.
   */
  public fun setFieldType(type: FieldType): ConfigGroup {
    if (type === FieldType.ITEM) {
      if (this.color == 16646146) {
        this.color = 16646157
      }
      if (this.height == 16646147) {
        this.height = 16646158
      }
    }
    this.fieldType = type
    return this@ConfigGroup
  }
  public fun addMap(map: ConfigGroup) {
    this.maps.add(map)
  }
  /**
   * All linked maps plus every DO_IT item applied to this group, globals and non-globals alike.
   */
  public val tabNames: ArrayList<ConfigGroup>
    get() {
      return this.getTabsFlag(false)
    }
  public val isAction: Boolean
    get() {
      return fieldType === FieldType.ACTION
    }
  /**
   * A type the definitions name that this app does not know (ConfigParser.parseFieldType gives
   * UNKNOWN): nothing can open it.
   */
  public val isUnsupported: Boolean
    get() = fieldType === FieldType.UNKNOWN
  public fun setTypeByName(type: String): ConfigGroup {
    val typeResolved = ConfigParser.parseFieldType(type)
    return setFieldType(typeResolved)
  }
  public fun setAlias(alias: String): ConfigGroup {
    this.alias = alias
    return this@ConfigGroup
  }
  /**
   * With fresh true, non-global DO_IT items are left out. Unlike mapList, parents are not
   * included.
   */
  public fun getTabsFlag(fresh: Boolean): ArrayList<ConfigGroup> {
    val group = ArrayList<ConfigGroup>()
    group.addAll(this.maps)
    for (i in this.items) if (i.type2 === FieldType.DO_IT) {
      if (!fresh || !i.isNonGlobal()) {
        val applyTo = i.applyTo(this)
        group.add(applyTo)
      }
    }
    return group
  }
  /**
   * True only when items are allowed, the type is not ITEM, there is no generic name, the
   * inherited path is non-empty and no group in the chain is wide.
   */
  public val isCollapsible: Boolean
    get() {
      return !this@ConfigGroup.noItems && !isItem && generic.isEmpty() && getPath().isNotEmpty() && !isWide()
    }
  public fun setTypeOn(typeon: String): ConfigGroup {
    this.typeOn = typeon
    return this@ConfigGroup
  }
  public fun markExpandable(): ConfigGroup {
    this.expandable = true
    return this@ConfigGroup
  }
  public val prefixName: String
    get() {
      return this.name
    }
  /**
   * True if this group or any ancestor is marked reset-on-exit. The non-short-circuit or walks the
   * whole chain.
   */
  public fun hasPendingNav(): Boolean {
    if (this.parent != null) {
      return this.parent!!.hasPendingNav() or this.resetOnExit
    }
    return this.resetOnExit
  }
  public fun setNextCount(n: Int): ConfigGroup {
    this.nextCount = n
    return this@ConfigGroup
  }
  public fun setSpacing(p: Int): ConfigGroup {
    this.spacing = p
    return this@ConfigGroup
  }
  public fun getLabelFor(msg: Message): String {
    return labelOwner.format(msg, this@ConfigGroup)
  }
  public fun isDoIt(): Boolean {
    return fieldType === FieldType.DO_IT
  }
  public fun setUptime(uptime: String): ConfigGroup {
    this.uptime = uptime
    return this@ConfigGroup
  }
  public fun setIndex(q: Int): ConfigGroup {
    this.index = q
    return this@ConfigGroup
  }
  public val labelOwner: TextComposer
    get() {
      if (label.isEmpty) {
        if (null != parent) {
          return parent!!.labelOwner
        }
      }
      return label
    }
  /**
   * A nextCount of 5 on this group stops the walk and returns false. Otherwise the result is true
   * if this group has a file field or the parent's check is true. A parent stopped by its own 5
   * contributes false, but the child's own file still counts.
   */
  public fun hasNavFlag(): Boolean {
    val n = this.nextCount
    if (n == 5) {
      return false
    }
    if (this.parent != null) {
      return this.parent!!.hasNavFlag() or (hasFile && n != 5)
    }
    return hasFile && n != 5
  }
  public fun setOffset(o: Int): ConfigGroup {
    this.offset = o
    return this@ConfigGroup
  }
  public fun markSeparator(): ConfigGroup {
    this.hasSeparator = true
    return this@ConfigGroup
  }
  /**
   * Delegates to the root, whose map gives the stored value for the prefix, or 1 when there is
   * none.
   */
  public fun getNextPrefix(prefix: String): Long {
    if (this.parent != null) {
      return this.parent!!.getNextPrefix(prefix)
    }
    if (this.nextPrefix.containsKey(prefix)) {
      return this.nextPrefix[prefix]!!
    }
    return 1L
  }
  public fun hasSetFlag(): Boolean {
    return this.hasNav
  }
  public fun markResetOnExit(): ConfigGroup {
    this.resetOnExit = true
    return this@ConfigGroup
  }
  public val priority: Int
    get() {
      return this.color
    }
  public fun hasNonEmptyInherit(): Boolean {
    return 0 != inherit.length
  }
  public fun markLocked(): ConfigGroup {
    this.locked = true
    return this@ConfigGroup
  }
  /**
   * The ancestor with no parent, or this group at the top.
   */
  public val root: ConfigGroup
    get() {
      if (this.parent != null) {
        return this.parent!!.root
      }
      return this@ConfigGroup
    }
  public val isItem: Boolean
    get() {
      return this.fieldType === FieldType.ITEM
    }
  public fun markHidden(): ConfigGroup {
    this.hidden = true
    return this@ConfigGroup
  }
  public fun getParent(): ConfigGroup? {
    return this.parent
  }
  public val isTopLevel: Boolean
    get() {
      return this.isTop
    }
  public fun hasEnable(): Boolean {
    return findFieldByType(FieldType.ENABLE) != null
  }
  public fun getGenericOrInherited(): String {
    if (this.generic.isEmpty()) {
      if (this.parent != null) {
        return this.parent!!.getGenericOrInherited()
      }
    }
    return this.generic
  }
  public val isMap: Boolean
    get() {
      return fieldType === FieldType.MAP
    }
  public fun setMaxCount(m: Int): ConfigGroup {
    this.maxCount = m
    return this@ConfigGroup
  }
  /**
   * Own maps and global DO_IT applications come first, then the parent's full list, so the nearest
   * group's entries come first.
   */
  public val mapList: ArrayList<ConfigGroup>
    get() {
      val configs = ArrayList(this.maps)
      for (item in items) {
        if (item.type2 === FieldType.DO_IT) {
          if (!item.isNonGlobal()) {
            val applyTo = item.applyTo(this)
            configs.add(applyTo)
          }
        }
      }
      if (this.parent != null) {
        configs.addAll(this.parent!!.mapList)
      }
      return configs
    }
  public val isVisited: Boolean
    get() {
      return this@ConfigGroup.visited
    }
  /**
   * Evaluates the group's predicate, which is the always-true one unless setPredicate or an
   * expanded DECK replaced it.
   */
  public fun matches(c: Router?): Boolean {
    return predicate.evaluate(c)
  }
  /**
   * The parent's own typeOn, not the inherited one; empty at the root.
   */
  public val parentTitle: String
    get() {
      if (parent != null) return parent!!.typeOn
      return ""
    }
  public val isCheckable: Boolean
    get() {
      return this@ConfigGroup.checkable
    }
  public fun addChild(child: ConfigGroup): ConfigGroup {
    this.children.add(child)
    return this@ConfigGroup
  }
  /**
   * Returns the nearest non-empty path. The stored array itself is returned, so a caller that
   * writes into it changes the group.
   */
  public fun getPath(): IntArray {
    val group = this.path
    if (group.size < 1) {
      if (this.parent != null) {
        return this.parent!!.getPath()
      }
    }
    return group
  }
  /**
   * True if any group in the chain is marked as a tree. Like the other ancestor flags, it uses the
   * non-short-circuit or.
   */
  public fun hasTreeFlag(): Boolean {
    if (this.parent != null) {
      return parent!!.hasTreeFlag() or this.hasTree
    } else {
      return this@ConfigGroup.hasTree
    }
  }
  public fun setMenuFlags(d: Int): ConfigGroup {
    this.menuFlags = d
    return this@ConfigGroup
  }
  public fun getMaxItems(): Int {
    return this@ConfigGroup.maxItems
  }
  public fun hasKeepOpen(): Boolean {
    if (parent != null) {
      return this.keepOpen or parent!!.hasKeepOpen()
    } else {
      return this.keepOpen
    }
  }
  public fun setConfirm(confirm: String): ConfigGroup {
    this.confirm = confirm
    return this@ConfigGroup
  }
  public val tabPrefix: String
    get() {
      return this.prefix
    }
  public fun hasHideIfEmpty(): Boolean {
    if (parent != null) {
      return this.hideIfEmpty or parent!!.hasHideIfEmpty()
    } else {
      return this.hideIfEmpty
    }
  }
  public fun setDefault(def: Any): ConfigGroup {
    this.defaultValue = def
    return this@ConfigGroup
  }
  /**
   * Zero means unset, and the nearest ancestor's non-zero sort order is used. The result is 0 when
   * none is set.
   */
  public val effectiveSortOrder: Int
    get() {
      var z = this.sortOrder
      if (z == 0 && this.parent != null) {
        z = this.parent!!.effectiveSortOrder
      }
      return z
    }
  public fun isWide(): Boolean {
    if (this.parent != null) {
      return this.parent!!.isWide() or this.hasWide
    } else {
      return this@ConfigGroup.hasWide
    }
  }
  public fun setErrorPrefix(errorprefix: String): ConfigGroup {
    this.errorPrefix = errorprefix
    return this@ConfigGroup
  }
  /**
   * Zero means unset, as in effectiveSortOrder.
   */
  public val effectiveRowCount: Int
    get() {
      var z = this.rowCount
      if (z == 0 && this.parent != null) {
        z = this.parent!!.effectiveRowCount
      }
      return z
    }
  /**
   * Own items are set aside and the list is cleared, so the other group's items come first and own
   * items are re-applied over them.
   */
  public fun mergeFrom(flds: ConfigGroup) {
    val cs = ArrayList<FormField>()
    cs.addAll(this.items)
    items.clear()
    tabloop@ for (f2 in flds.getTabs()) {
      // A tab that already exists by name only takes the other group's priority. A new tab is
      // appended through addField and keeps or gets a priority there.
      for (f in this.tabs) if (f.name == f2.name) {
        f.withPriority(f2.priority)
        continue@tabloop
      }
      this.addField(f2)
    }
    for (f in flds.getItems()) {
      // The match is searched among items added so far in this loop. A repeated name and id is
      // added again only when the earlier one has vals.
      val existing = findMatchingField(f)
      if (f.name.isEmpty() || existing == null || existing.vals.isNotEmpty()) {
        addItem(f)
      }
    }
    // An own override takes the matching entry's priority and replaces it; other own items are
    // appended.
    for (nf in cs) {
      replaceField(nf)
    }
    for (condition in flds.conditions) {
      addCondition(condition)
    }
  }
  /**
   * Items with a non-zero width, or with at least one child of non-zero width. When none qualify,
   * the items list itself is returned, not a copy.
   */
  public val liveItems: ArrayList<FormField>
    get() {
      val x = ArrayList<FormField>()
      for (f in items) {
        if (f.width != 0) {
          x.add(f)
          continue
        }
        if (f.hasChildren()) {
          val y = f.children
          for (c in y) {
            if (c.width != 0) {
              x.add(f)
              break
            }
          }
        }
      }
      if (x.size < 1) {
        return items
      }
      return x
    }
  public val sort: ArrayList<FormField>
    get() {
      return this.tabFields
    }
  public fun markTop(): ConfigGroup {
    this.isTop = true
    return this@ConfigGroup
  }
  /**
   * Selectable top-level items whose mapTab equals the name.
   */
  public fun getFieldsNamed(name: String): ArrayList<FormField> {
    val group = ArrayList<FormField>()
    for (f in items) if (f.mapTab == name && f.isSelectable) {
      group.add(f)
    }
    return group
  }
  /**
   * Tab fields whose tab name equals the given tab field's name, in insertion order.
   */
  public fun getMatchingTab(ctab: FormField): ArrayList<FormField> {
    val sortFields = ArrayList<FormField>()
    for (field in tabFields) {
      if (field.tab == ctab.name) {
        sortFields.add(field)
      }
    }
    return sortFields
  }
  public fun setPos(j: Int): ConfigGroup {
    this.pos = j
    return this@ConfigGroup
  }
  /**
   * Object.clone makes a shallow copy: the lists, arrays and maps stay shared between the copy and
   * this group.
   */
  override public fun clone(): Any {
    return super.clone()
  }
  /**
   * The precedence differs from getName: short title, long title, name, then title.
   */
  override public fun toString(): String {
    val namex = this.name
    val longx = this.longTitle
    val shortx = this.shortTitle
    if (shortx.isNotEmpty()) {
      return shortx
    }
    if (longx.isNotEmpty()) {
      return longx
    }
    if (namex.isNotEmpty()) {
      return namex
    }
    return this.title
  }

  // Keys of a group definition (ConfigParser.MapReader.readGroup) that only this group keeps,
  // and what menus and lists ask of a group.
  private var disabled = false
  private var logStyle = false
  private var ordered = false
  private var autoStop = false
  private var autoStart = false
  private var autoClose = false
  private var autoScroll = false
  private var refetchOnChange = false
  /**
   * Set only by setCancelCmd.
   */
  private var cancelCmd = 16646163
  private var writePerm = 0
  private var autoLimit = 0
  private var autoRefresh = 0
  public fun markLogStyle(): ConfigGroup {
    this.logStyle = true
    return this@ConfigGroup
  }
  public fun markOrdered(): ConfigGroup {
    this.ordered = true
    return this@ConfigGroup
  }
  public fun markAutoStop(): ConfigGroup {
    this.autoStop = true
    return this@ConfigGroup
  }
  public fun markAutoStart(): ConfigGroup {
    this.autoStart = true
    return this@ConfigGroup
  }
  public fun markAutoClose(): ConfigGroup {
    this.autoClose = true
    return this@ConfigGroup
  }
  public fun markAutoScroll(): ConfigGroup {
    this.autoScroll = true
    return this@ConfigGroup
  }
  public fun markRefetchOnChange(): ConfigGroup {
    this.refetchOnChange = true
    return this@ConfigGroup
  }
  /** A change to one object may change others ("refetchonchange"), so the list is read again. */
  public fun needsReload(): Boolean {
    return refetchOnChange
  }
  public fun setCancelCmd(c: Int): ConfigGroup {
    this.cancelCmd = c
    return this@ConfigGroup
  }
  public fun setWritePerm(p: Int): ConfigGroup {
    this.writePerm = p
    return this@ConfigGroup
  }
  public fun setAutoLimit(l: Int): ConfigGroup {
    this.autoLimit = l
    return this@ConfigGroup
  }
  public fun setAutoRefresh(r: Int): ConfigGroup {
    this.autoRefresh = r
    // the same refresh time is the index that depth hands on (monitors, commands, list keep-alive)
    this.index = r
    return this@ConfigGroup
  }
  /**
   * A skin entry with a number disables the item; like a hidden item it is left out of the menu
   * lists (isInteractive).
   */
  public fun markW(): ConfigGroup {
    this.disabled = true
    return this@ConfigGroup
  }
  /**
   * True once markHidden or markW has been called. Neither flag is cleared in this class.
   */
  public val isInteractive: Boolean
    get() = hidden || disabled
  public val isContainerType: Boolean
    get() = isMap || isItem
  public val isStructural: Boolean
    get() = fieldType === FieldType.GROUP
  /**
   * A group that names another to inherit from; MenuGroup.linkItems puts it under the group whose
   * id equals getParentId.
   */
  public val isGlobal: Boolean
    get() = hasNonEmptyInherit()
  /**
   * The parent's id, or -1 for a root.
   */
  public fun getParentId(): Int {
    return parent?.getId() ?: -1
  }
  /**
   * Takes the linked group's full-title field when this group names none of its own.
   */
  public fun setFullTitle(linked: ConfigGroup): ConfigGroup {
    if (this.fullTitle.isEmpty()) {
      this.fullTitle = linked.fullTitle
    }
    return this@ConfigGroup
  }
  /**
   * Clears the visited mark only; every other flag keeps its value.
   */
  public fun resetState() {
    this.visited = false
  }
  public val isTextMode: Boolean
    get() = logStyle
  public fun showsRowNumbers(): Boolean {
    return ordered
  }
  /**
   * Follows isWide, so a wide ancestor makes the group read-only.
   */
  public fun isReadOnly(): Boolean {
    return isWide()
  }
  public fun isReadOnlyList(): Boolean {
    return noItems
  }
  /**
   * These command getters read the same fields as other accessors: color is also priority, height
   * also feeds newMessage, and columns is also position.
   */
  public fun getCommand(): Int {
    return color
  }
  public fun getSetCommand(): Int {
    return height
  }
  public fun getAllCommand(): Int {
    return columns
  }
  public fun getAddCommand(): Int {
    return id
  }
  public fun getActionCommand(): Int {
    return lastRow
  }
  /**
   * Reuses the maxItems value set by setMaxItems.
   */
  public val pollId: Int
    get() = maxItems
  public val limit: Int
    get() = autoLimit
  /**
   * The value given to setAutoRefresh, which also sets the index that depth reads.
   */
  public val timeoutMs: Int
    get() = autoRefresh
  public val allTabFields: ArrayList<FormField>
    get() = tabFields
  /**
   * A path holding at most one object ("maxobjs" 1): it is read and written without an index.
   */
  public fun isSingleton(): Boolean {
    return maxCount == 1
  }
  /**
   * A group that names no get command of its own ("getcmd") is read in tracked mode with the
   * plain get of an object.
   */
  public fun usesRawItems(): Boolean {
    // An ITEM type set while color is still at its start value changes color, so this turns false
    // for such groups.
    return color == 16646146
  }
  /** The fields whose value lists come from the router and are kept up to date. */
  public val watchedFields: List<FormField>
    get() = allItems.filter { it.hasValueNode() }
  /** The request flags ("cmd") of the enclosing group, sent along with this group's own. */
  public fun getExtraFlags(): Int {
    // Only the direct parent's flags, not those of further ancestors; 0 at a root.
    return parent?.getMenuFlags() ?: 0
  }
  public fun isExpanded(): Boolean {
    return expandable
  }

  class TabOrderComparator : Comparator<FormField> {
    public override fun compare(o1: FormField, o2: FormField): Int {
      // Masking clears the sign bit, so both operands lie between 0 and Int.MAX_VALUE and the
      // subtraction cannot overflow. Priority 2 against 5 gives -3, which sorts the first tab
      // earlier.
      return ((o1.priority) and 0x7fffffff) - ((o2.priority) and 0x7fffffff)
    }
  }

  companion object {
    /**
     * The types visibleFields and hasAnyStatus treat as flags.
     */
    private val flagTypes: Array<FieldType> = arrayOf(FieldType.FLAG, FieldType.NUMFLAG, FieldType.DYNAMIC, FieldType.ENABLE, FieldType.INVALID)
  }
}
