/*
 * Represents a set of integer-keyed names, such as option lists. It combines local pairs in
 * valueMap with names read from stores that ConfigParser.handler's file sync exposes under an
 * int-array path. Sets form a tree through children and an optional parent. collectPaths and
 * collectValueSets walk this set, its children and its parent. Single lookups try valueMap before
 * any store, while the merged builds copy valueMap first and let store names overwrite matching
 * keys. Resolution state starts unresolved; resolve clears it for the whole subtree,
 * markUnresolved sets it on this set only, and needsResolve reports whether any node below is
 * still unresolved.
 */
package app.menu

import android.util.Log
import android.util.SparseArray
import androidx.core.util.keyIterator
import androidx.core.util.putAll
import app.codes.NovaValue
import app.config.ConfigParser
import java.util.LinkedList

class ValueSet {
    private var pending = false
    private var listener: ValueCondition? = null
    private var readOnly = false
    /**
     * Defaults to -1 and is only stored and returned here.
     */
    private var priority = -1
    /**
     * An empty path means this set reads no store of its own.
     */
    private var path: IntArray = IntArray(0)
    private var type: ConfigParser.FieldType = ConfigParser.FieldType.UNKNOWN
    private var slot: String = ""
    private var names: String = ""
    private var master: String = ""
    private var defaultName: String = ""
    private var predicate: Predicate = Predicate.create()
    /**
     * Keys that removeValues deletes from valueMap; null entries are skipped.
     */
    private val keys = ArrayList<Int?>()
    /**
     * Local key to name pairs. Single lookups use these first, and buildValues and collectValues
     * copy them first so that store names overwrite them.
     */
    private val valueMap = SparseArray<String>()
    private val filters = ArrayList<ValueSetOptions>()
    private val children = ArrayList<ValueSet>()
    private var unresolved = true
    private var valuesKey: String? = null
    private var parent: ValueSet? = null
    private val attributes = Params()
    private val entries = ArrayList<NamedValue>()
    private val pendingListeners = LinkedList<ValueCondition>()

    fun getTypeValue(): ConfigParser.FieldType {
        return this.type
    }

    val valuesId: NovaValue?
        get() {
            val id = this.attributes.getNova("valuesid")
            return id
        }

    /**
     * Scans the merged result of collectValues in ascending key order and returns the smallest key
     * whose name equals value exactly, or null.
     */
    fun findKeyByValue(value: String): Int? {
        val array = this.collectValues()
        val it: IntIterator = array.keyIterator()
        while (it.hasNext()) {
            val key = it.nextInt()
            if (array[key] == value) {
                return key
            }
        }
        return null
    }

    fun getParentSet(): ValueSet? {
        return this.parent
    }

    fun getValuesKeyValue(): String? {
        return this.valuesKey
    }

    /**
     * Includes only sets that have a non-empty path, gathered from this set, then its children
     * recursively, then its parent.
     */
    fun collectValueSets(): List<ValueSet> {
        val list = ArrayList<ValueSet>()
        if (this.path.isNotEmpty()) {
            list.add(this)
        }
        for (child in this.children) {
            list.addAll(child.collectValueSets())
        }
        this.parent?.let { list.addAll(it.collectValueSets()) }
        return list
    }

    fun isEmpty(): Boolean {
        return valueMap.size() == 0
    }

    fun isReadOnlyValue(): Boolean {
        return this.readOnly
    }

    fun needsResolve(): Boolean {
        if (unresolved) return true
        for (it in this.children) {
            if (it.needsResolve()) {
                return true
            }
        }
        return false
    }

    fun putValue(key: Int, name: String): ValueSet {
        valueMap.put(key, name)
        return this
    }

    /**
     * Null names are skipped, and existing keys are overwritten.
     */
    fun putAllValues(integerStringHashMap: SparseArray<String>) {
        val it: IntIterator = integerStringHashMap.keyIterator()
        while (it.hasNext()) {
            val key = it.nextInt()
            val newVal: String? = integerStringHashMap[key]
            if (newVal != null) {
                valueMap.put(key, newVal)
            }

        }
    }

    fun setMaster(master: String): ValueSet {
        this.master = master
        return this
    }

    fun setNames(names: String): ValueSet {
        this.names = names
        return this
    }

    fun setReadOnly(): ValueSet {
        this.readOnly = true
        return this
    }

    /**
     * The single listener is dropped only when it reports not satisfied. Each pending listener is
     * polled once, and then the whole pending list is emptied.
     */
    fun clearListeners() {
        val current = this.listener
        if (current != null) {
            val sat = this.listener!!.isSatisfied()
            if (!sat) {
                this.listener = null
            }
        }
        val it: MutableIterator<ValueCondition> = this.pendingListeners.iterator()
        while (it.hasNext()) {
            val oc = it.next()
            if (oc.isSatisfied()) {
                // result ignored
            }
        }
        this.pendingListeners.clear()
    }

    /**
     * For example, setPath(3, 1) gives the store path [3, 1].
     */
    fun setPath(vararg path: Int): ValueSet {
        this.path = path
        return this
    }

    fun markUnresolved() {
        this.unresolved = true
    }

    fun setPredicate(pred: Predicate): ValueSet {
        this.predicate = pred
        return this
    }

    fun putAttribute(key: String, value: Any): ValueSet {
        this.attributes.put(key, value)
        return this
    }

    /**
     * Acts only when nothing in this subtree still needs resolving.
     */
    fun removeValues() {
        if (!this.needsResolve()) {
            for (key in this.keys) {
                if (key != null) {
                    this.valueMap.remove(key)
                }
            }
        }
    }

    /** A set whose values are read from the router's stores, which change while it runs. */
    fun isWatched(): Boolean {
        return collectPaths().isNotEmpty()
    }

    fun setListener(ocl: ValueCondition) {
        this.listener = ocl
    }

    fun setSlot(slot: String): ValueSet {
        this.slot = slot
        return this
    }

    fun setType(type: ConfigParser.FieldType): ValueSet {
        this.type = type
        return this
    }

    fun setTypeName(type: String): ValueSet {
        val fieldType = ConfigParser.parseFieldType(type)
        return this.setType(fieldType)
    }

    fun setParent(values: ValueSet): ValueSet {
        this.parent = values
        return this
    }

    fun setValuesKey(values: String): ValueSet {
        this.valuesKey = values
        return this
    }

    fun addListener(ocl: ValueCondition) {
        this.pendingListeners.add(ocl)
    }

    fun addEntry(id: NovaValue, name: String) {
        this.entries.add(NamedValue(id, name))
    }

    fun addChild(val_: ValueSet): ValueSet {
        this.children.add(val_)
        return this
    }

    fun setPriority(priority: Int): ValueSet {
        this.priority = priority
        return this
    }

    fun setDefaultName(defname: String): ValueSet {
        this.defaultName = defname
        return this
    }

    /**
     * Clears both flags on this set and, recursively, on every child.
     */
    fun resolve() {
        this.unresolved = false
        this.pending = false
        for (it in this.children) {
            it.resolve()
        }
    }

    fun addFilter(filter: ValueSetOptions): ValueSet {
        this.filters.add(filter)
        return this
    }

    /**
     * STATIC sets answer only from valueMap; every other type may fall back to the store.
     */
    fun getValue(key: Int): String? {
        return lookupValue(key, type !== ConfigParser.FieldType.STATIC)
    }

    /**
     * Always allows the store fallback and returns fallback when neither source has the key.
     */
    fun getValueOrDefault(key: Int, fallback: String): String {
        val value: String = lookupValue(key, true) ?: fallback
        return value
    }

    /**
     * The store fallback needs exactly one path across this set, its children and its parent. With
     * zero or several paths it logs a warning under the tag CVALUES and returns null. For example,
     * a lone set with path [2] reads the key's name from store [2].
     */
    fun lookupValue(key: Int, useStore: Boolean): String? {
        var value: String? = valueMap[key]
        if (value == null && useStore) {
            val pathList = this.collectPaths()
            if (pathList.size == 1) {
                value = ConfigParser.handler.getFileSync().getStore(pathList[0]).getName(key)
            } else if (pathList.size > 1) {
                Log.w("CVALUES", "More than one store path.")
            } else {
                Log.w("CVALUES", "No paths")
            }
        }
        return value
    }

    fun getBValuesId(): NovaValue? {
        val id = this.attributes.getNova("bvaluesid")
        return id
    }

    fun getChildrenValue(): ArrayList<ValueSet> {
        return this.children
    }

    fun getCmd(): Int {
        return this.attributes.getInt("cmd")
    }

    fun getPriorityValue(): Int {
        return priority
    }

    fun getDefaultNameValue(): String {
        return this.defaultName
    }

    /**
     * Starts from the local pairs, then, for each set that collectValueSets returns, asks that
     * set's store for names filtered by the set, its filters and formField. A null handler, file
     * sync, store or result skips only that set. Later results overwrite earlier ones on equal
     * keys.
     */
    fun buildValues(formField: FormField?): SparseArray<String> {
        val array = SparseArray<String>()
        array.putAll(valueMap)
        for (valueSet in this.collectValueSets()) {
            if (valueSet.path.isNotEmpty()) {
                val handler = ConfigParser.handler
                if (handler != null) {
                    val fileSync = handler.getFileSync()
                    if (fileSync != null) {
                        val store = fileSync.getStore(valueSet.path)
                        if (store != null) {
                            val storeValues = store.getNames(valueSet, valueSet.filters, formField)
                            if (storeValues != null) {
                                array.putAll(storeValues)
                            }
                        }
                    }
                }
            }
        }
        return array
    }

    fun getFiltersValue(): ArrayList<ValueSetOptions> {
        return this.filters
    }

    /**
     * The first child of type STATIC or PAIR decides the result recursively, even when it returns
     * -1. Otherwise the result is the smallest local key, or -1 when valueMap is empty.
     */
    fun getPrimaryId(): Int {
        if (this.children.isNotEmpty()) {
            for (child in this.children) {
                val childType = child.type
                if (childType == ConfigParser.FieldType.STATIC || childType == ConfigParser.FieldType.PAIR) {
                    return child.getPrimaryId()
                }
            }
        }
        if (valueMap.size() == 0) return -1
        return valueMap.keyAt(0)
    }

    /**
     * Unlike buildValues, this asks each store path for unfiltered names, passing nulls. It then
     * merges in every child's own collectValues result, so later sources overwrite earlier ones on
     * equal keys.
     */
    fun collectValues(): SparseArray<String> {
        val array = SparseArray<String>()
        array.putAll(valueMap)
        for (storePath in this.collectPaths()) {
            if (storePath.isNotEmpty()) {
                val handler = ConfigParser.handler
                if (handler != null) {
                    val fileSync = handler.getFileSync()
                    if (fileSync != null) {
                        val store = fileSync.getStore(storePath)
                        if (store != null) {
                            val storeValues = store.getNames(null, null, null)
                            if (storeValues != null) {
                                array.putAll(storeValues)
                            }
                        }
                    }
                }
            }
        }
        for (child in this.children) {
            array.putAll(child.collectValues())
        }
        return array
    }

    fun getValueMapValue(): SparseArray<String> {
        return this.valueMap
    }

    fun getNamesValue(): String {
        return this.names
    }

    fun getEntriesValue(): ArrayList<NamedValue> {
        return this.entries
    }

    fun getPathValue(): IntArray {
        return this.path
    }

    /**
     * Paths in the order this set, then its children recursively, then its parent chain;
     * lookupValue requires this list to hold exactly one entry.
     */
    fun collectPaths(): List<IntArray> {
        val list = ArrayList<IntArray>()
        if (this.path.isNotEmpty()) {
            list.add(this.path)
        }
        for (child in this.children) {
            list.addAll(child.collectPaths())
        }
        this.parent?.let { list.addAll(it.collectPaths()) }
        return list
    }

    fun getPredicateValue(): Predicate {
        return this.predicate
    }

    fun getSlotValue(): String {
        return this.slot
    }

    /**
     * Per-filter priority, -1 by default, and a predicate built from Predicate.getTypeAll();
     * buildValues passes these filters to the store's getNames.
     */
    class ValueSetOptions {
        private var priority: Int
        private var predicate: Predicate

        init {
            this.priority = -1
            this.predicate = Predicate(Predicate.getTypeAll())
        }

        fun getPriority(): Int {
            return this.priority
        }

        fun getPredicate(): Predicate {
            return this.predicate
        }

        fun setPriority(priority: Int): ValueSetOptions {
            this.priority = priority
            return this
        }

        fun setPredicate(pred: Predicate): ValueSetOptions {
            this.predicate = pred
            return this
        }
    }

    /**
     * Polled through isSatisfied by clearListeners.
     */
    interface ValueCondition {
        fun isSatisfied(): Boolean
    }

    /**
     * An id and name pair appended by addEntry; as an inner class, each instance is tied to the
     * ValueSet that created it.
     */
    inner class NamedValue(id: NovaValue, name: String) {
        val valueId: NovaValue
        val valueName: String

        init {
            NovaValue.invalidValue()
            this.valueId = id
            this.valueName = name
        }
    }
}
