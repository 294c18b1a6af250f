/*
 * Holds the editable values of one configuration group as a tree of ListValue entries and moves
 * them to and from Message records. The static builders fill a session either from field
 * definitions and defaults (populate, buildDefaults) or from a received message (fromResolved,
 * which first narrows to the visible subgroup with resolveVisible). collectOutput and
 * collectValues turn the entries back into MsgField lists. Lookups run either over the top-level
 * items or over the flattened tree from getAllEntries, and name lookups keep condition entries
 * apart from all others. Visited and dirty marks on each entry decide what is written out, and a
 * single listener is told about resets and changes.
 */
package R;

import app.codes.NovaValue;
import app.columns.ColumnConfig;
import app.config.ConfigParser.FieldType;
import app.menu.filter.Router;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.TextComposer;
import app.menu.message.Message;
import app.menu.message.MsgField;

public class ConfigSession {

    private boolean changed = false;
    private ConfigGroup root;
    private int depth = 0;
    /**
     * Top-level entries only; children and descendants hang off each entry and are reached through
     * getAllEntries.
     */
    private LinkedList items = new LinkedList();
    /**
     * The message the session was resolved from; only the two-argument constructor sets it, so
     * sessions from the definition-based builders leave it null.
     */
    private Message table;
    private boolean loaded = false;
    /**
     * Read through isUpdating; set and cleared around the reset callback in update().
     */
    private boolean updating = false;
    /**
     * Milliseconds at construction or at the last refreshTimestamp; updateRates measures elapsed
     * time from it.
     */
    private long timestamp;
    /**
     * The default listener ignores both events, so fireChange and fireReset do nothing until
     * setListener is called.
     */
    private ConfigListener listener = new ConfigListener() {
        @Override
        public void onReset() {
        }

        @Override
        public void onChange(FormField fieldConfig, ListValue cachedValue) {
        }
    };

    /**
     * Receives onReset from fireReset and update, and onChange from fireChange with the field
     * definition and its entry.
     */
    public interface ConfigListener {
        void onReset();

        void onChange(FormField fieldConfig, ListValue cachedValue);
    }

    /**
     * Leaves table null; used by the definition-based builders.
     */
    public ConfigSession(ConfigGroup parent) {
        this.timestamp = System.currentTimeMillis();
        this.root = parent;
    }

    /**
     * Used by fromResolved so the session keeps the message its values came from.
     */
    public ConfigSession(ConfigGroup parent, Message table) {
        this.table = table;
        this.timestamp = System.currentTimeMillis();
        this.root = parent;
    }

    /**
     * Searches only entries whose field type is CONDITION, because findCandidate is called with
     * primary set to true; returns def when nothing matches.
     */
    public static ListValue findPrimary(String sym, String item, boolean fuzzy, ListValue def, LinkedList items) {
        return findCandidate(sym, item, fuzzy, def, items, true);
    }

    /**
     * Walks the group tree and returns the subgroup whose selector values in msg match, or null
     * when none does. A group with no type text but generic children returns the first child that
     * resolves. A leaf with neither is kept only if the field named by its parent title holds its
     * nextNum. Otherwise the field named by the type text picks the children to try. For example,
     * with value 2, children numbered 1, 2 and -1 are all candidates except the first.
     */
    public static ConfigGroup resolveVisible(ConfigGroup nodes, Message msg) {
        String str = nodes.getTypeText();
        if (str.isEmpty() && !nodes.getGeneric().isEmpty()) {
            Iterator it = nodes.getChildren().iterator();
            while (it.hasNext()) {
                ConfigGroup cfgNode = (ConfigGroup) it.next();
                ConfigGroup node = resolveVisible(cfgNode, msg);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }
        if (str.isEmpty() && nodes.getGeneric().isEmpty()) {
            // A missing or empty field means this leaf cannot be shown.
            MsgField tryField = msg.findField(nodes.findFieldByName(nodes.getParentTitle()).getId());
            if (tryField.isEmpty() || tryField.getInteger().intValue() != nodes.getNextNum()) {
                return null;
            }
        } else {
            MsgField field = msg.findField(nodes.findFieldByName(str).getId());
            if (field.isEmpty()) {
                return null;
            }
            int intVal = field.getInteger().intValue();
            Iterator it2 = nodes.getChildren().iterator();
            while (it2.hasNext()) {
                ConfigGroup cfgNode2 = (ConfigGroup) it2.next();
                // -1 acts as a wildcard: such a child is tried whatever the selector holds.
                if (cfgNode2.getNextNum() == intVal || cfgNode2.getNextNum() == -1) {
                    ConfigGroup node2 = resolveVisible(cfgNode2, msg);
                    if (node2 != null) {
                        return node2;
                    }
                }
            }
            // When no child resolves, the group itself is kept only when the selector is 0 and its
            // title is File.
            if (intVal != 0 || !nodes.getTitle().equals("File")) {
                return null;
            }
        }
        return nodes;
    }

    /**
     * Creates one entry per field definition and seeds it. Names and counts of the group and each
     * ancestor go into a map, with nearer groups winning on duplicate names. A field whose name is
     * in the map takes that count and is marked visited; any other field takes its definition's
     * initial value. When isNew is set, fields with a default that are not read-only aliases are
     * also marked visited, so they are written out.
     */
    private static void populate(ConfigGroup group, ArrayList entries, ConfigSession fModel, boolean isNew) {
        Map<String, Integer> nm = new HashMap<>();
        nm.put(group.getParentTitle(), group.getNextCount());
        for (ConfigGroup curr = group.getParent(); curr != null; curr = curr.getParent()) {
            String name = curr.getParentTitle();
            if (!nm.containsKey(name)) {
                nm.put(name, curr.getNextCount());
            }
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            FormField entry = (FormField) it.next();
            ListValue item = ListValue.buildTree(entry, group, fModel, isNew);
            fModel.addItem(item);
            if (nm.containsKey(entry.getName())) {
                item.setValue(nm.get(entry.getName()));
                item.setVisited(true);
            } else {
                if (isNew && entry.getDefault() != null && !entry.isReadOnlyAlias()) {
                    item.setVisited(true);
                }
                item.initFrom(entry);
            }
        }
        // A non-empty tab prefix gets the group's next suffix for it appended. The result is
        // written into the entry named by the label owner's first text, but only when the owner
        // uses just that text.
        String prefix = group.getTabPrefix();
        if (!prefix.isEmpty()) {
            String prefix2 = prefix + group.getNextPrefix(prefix);
            TextComposer decision = group.getLabelOwner();
            if (decision.isFirstOnly()) {
                // findNamedEntry never returns null; a missing name yields a detached placeholder
                // that is not part of this session.
                ListValue entry2 = fModel.findNamedEntry(decision.getFirstText());
                entry2.setValue(prefix2);
                entry2.setVisited(true);
            }
        }
    }

    /**
     * Turns entries into MsgFields keyed by each entry's type, each followed by the entry's extra
     * id-value pairs. Skipped are the count entry while it holds -1 (the value reset writes),
     * unvisited entries unless collectAll is set, read-only aliases, and entries with an invalid
     * type.
     */
    public static ArrayList collectValues(LinkedList items, boolean collectAll) {
        ArrayList items2 = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            if (item.getDef().getName().equals(FormField.OPERATORS.getCommentKey()) && item.getInt() == -1
                    || !collectAll && !item.isVisited() || item.getDef().isReadOnlyAlias() || item.getType().isInvalid()) {
                continue;
            }
            items2.add(new MsgField(item.getType(), item.getRawValue()));
            for (Object o : item.getValues().entrySet()) {
                Map.Entry entry2 = (Map.Entry) o;
                items2.add(new MsgField((NovaValue) entry2.getKey(), entry2.getValue()));
            }
        }
        return items2;
    }

    /**
     * Appends the entry keyed by its field id, plus its extra id-value pairs; fields with an
     * invalid id or a number flag add nothing. An unvisited entry is still written when it is an
     * OPT field with a value, or when it shows text and is dirty.
     */
    private void addValueEntry(ArrayList items, ListValue item) {
        if (!item.getDef().getId().isInvalid() && !item.getDef().isNumFlag()) {
            if ((item.getRawValue() == null || item.getDef().getType2() != FieldType.OPT) && !item.isVisited() && (item.toString().isEmpty() || !item.isDirty())) {
                return;
            }
            items.add(new MsgField(item.getDef().getId(), item.getRawValue()));
            for (Object o : item.getValues().entrySet()) {
                Map.Entry entry2 = (Map.Entry) o;
                items.add(new MsgField((NovaValue) entry2.getKey(), entry2.getValue()));
            }
        }
    }

    /**
     * Session for a group filled from its own field list and treated as an existing object.
     */
    public static ConfigSession create(ConfigGroup parent) {
        return build(parent, parent.getItems(), false);
    }

    /**
     * Same as create, but with a caller-supplied field list.
     */
    public static ConfigSession createWithValues(ConfigGroup parent, ArrayList items) {
        return build(parent, items, false);
    }

    /**
     * init marks the object as new, which lets populate mark defaulted fields visited.
     */
    public static ConfigSession build(ConfigGroup parent, ArrayList items, boolean init) {
        ConfigSession fModel = new ConfigSession(parent);
        populate(parent, items, fModel, init);
        parent.isCollapsible();
        return fModel;
    }

    public static ConfigSession buildWithFlag(ConfigGroup parent, boolean init) {
        return build(parent, parent.getItems(), init);
    }

    /**
     * Every field gets a fresh entry: non-optional fields take their default and optional ones
     * stay unset. No entry is marked visited here.
     */
    public static ConfigSession buildDefaults(ConfigGroup parent) {
        ConfigSession fModel = new ConfigSession(parent);
        Iterator it = parent.getItems().iterator();
        while (it.hasNext()) {
            FormField value = (FormField) it.next();
            ListValue cachedValue = new ListValue(value, parent, fModel, true);
            if (!value.isOpt()) {
                cachedValue.setValue(value.getDefault());
            }
            fModel.addItem(cachedValue);
        }
        return fModel;
    }

    /**
     * With canView set and a generic or inherited subgroup, the node is first narrowed by
     * resolveVisible. If nothing is visible, the result is an empty session on a new group with no
     * message.
     */
    public static ConfigSession fromResolved(Message msg, ConfigGroup cfgNode, boolean canView) {
        if (canView && !cfgNode.getGenericOrInherited().isEmpty() && (cfgNode = resolveVisible(cfgNode, msg)) == null) {
            return new ConfigSession(new ConfigGroup());
        }
        ConfigSession fModel = new ConfigSession(cfgNode, msg);
        // Plain items are added before tab fields, so the top-level order is items first, then
        // tabs.
        fModel.addAllItems(resolveEntries(msg, cfgNode, cfgNode.getItems(), fModel));
        fModel.addAllItems(resolveEntries(msg, cfgNode, cfgNode.getTabs(), fModel));
        return fModel;
    }

    /**
     * Fields that resolveEntry rejects are dropped, so the result can be shorter than values.
     */
    public static ArrayList resolveEntries(Message msg, ConfigGroup cfgNode, ArrayList values, ConfigSession fModel) {
        ArrayList items = new ArrayList();
        Iterator it = values.iterator();
        while (it.hasNext()) {
            FormField entry = (FormField) it.next();
            ListValue item = resolveEntry(msg, entry, cfgNode, fModel);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Fields with a path are skipped unless they are hyperlinks or lookups. The main value is read
     * by the field's id, each extra id is read into the entry's value map, and children are
     * resolved recursively against the same message and group.
     */
    public static ListValue resolveEntry(Message msg, FormField entry, ConfigGroup cfgNode, ConfigSession fModel) {
        if (entry.getPath().length > 0 && entry.getType2() != FieldType.HYPERLINK && entry.getType2() != FieldType.LOOKUP) {
            return null;
        }
        ListValue cf = new ListValue(entry, cfgNode, fModel);
        if (entry.getId() != null) {
            MsgField msgValue = msg.findField(entry.getId());
            cf.setValue(msgValue.getValue());
        }
        Iterator it = entry.getIds().iterator();
        while (it.hasNext()) {
            NovaValue propId = (NovaValue) it.next();
            MsgField msgValue2 = msg.findField(propId);
            cf.putValue(propId, msgValue2.getValue());
        }
        if (entry.hasChildren()) {
            cf.addChildren(resolveEntries(msg, cfgNode, entry.getChildren(), fModel));
        }
        return cf;
    }

    public static ListValue findSecondary(String sym, String item, boolean fuzzy, ListValue def, LinkedList items) {
        return findCandidate(sym, item, fuzzy, def, items, false);
    }

    /**
     * Scans items in order for entries named sym whose CONDITION type matches primary and that are
     * not tab-like. Each partial hit overwrites the previous fallback, so the last one wins, and
     * def comes back only when no name matches. Example: a fuzzy lookup of mtu over an entry with
     * no value, then one holding 1500, returns the second at once. If neither had a value, the
     * second would be returned as the fallback.
     */
    public static ListValue findCandidate(String sym, String item, boolean fuzzy, ListValue def, LinkedList items, boolean primary) {
        ListValue attr = def;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ListValue attr2 = (ListValue) it.next();
            boolean matchingType = (attr2.def.getType2() == FieldType.CONDITION) == primary;
            if (attr2.def.getName().equals(sym) && matchingType && attr2.def.isNotTabLike()) {
                // a partial match is remembered as fallback, a full match is returned at once
                if (fuzzy && attr2.getRawValue() == null || !item.isEmpty() && !attr2.getDef().getMapTab().equals(item)) {
                    attr = attr2;
                    continue;
                }
                return attr2;
            }
        }
        return attr;
    }

    /**
     * Looks through the flattened tree, descendants included, and returns the first entry with an
     * equal id, or null; findDirectEntry checks top-level items only.
     */
    public ListValue findPropertyEntry(NovaValue attrId) {
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue entry = (ListValue) it.next();
            if (entry.getDef().getId() != null && entry.def.getId().equalsValue(attrId)) {
                return entry;
            }
        }
        return null;
    }

    public ListValue findByName(String sym) {
        return findByNameAndValue(sym, "");
    }

    public ListValue findByNameAndValue(String sym, String item) {
        return findByNameFlagged(sym, item, false);
    }

    /**
     * Never null: a blank placeholder bound to this session is returned when no condition entry
     * has that name.
     */
    public ListValue findByNameFlagged(String sym, String item, boolean fuzzy) {
        LinkedList items = getAllEntries();
        return findPrimary(sym, item, fuzzy, new ListValue(new FormField(""), getRoot(), this), items);
    }

    /**
     * Joins the string array with newlines and drops the trailing one, so a and b give a, newline,
     * b. Any other value, or a missing entry, gives an empty string.
     */
    public String getHelpText() {
        ListValue helpText = findOrCreate(NovaValue.STRINGARRAY_ATTR_2);
        Object val = helpText.getRawValue();
        String ret = "";
        if (val != null && (val instanceof String[])) {
            for (String item : (String[]) val) {
                ret = ret + item + "\n";
            }
            if (ret.length() > 0) {
                ret = ret.substring(0, ret.length() - 1);
            }
        }
        return ret;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Builds a list of pairs. For each structural entry, the entry named by its definition's value
     * comes first and the structural entry second, so the size is always even.
     */
    public LinkedList collectLinked() {
        LinkedList linkedConfs = new LinkedList();
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            if (item.def.isStructural()) {
                linkedConfs.add(findNamedEntry(item.def.getValue()));
                linkedConfs.add(item);
            }
        }
        return linkedConfs;
    }

    public ConfigGroup getRoot() {
        return this.root;
    }

    /**
     * Empty string when the entry is missing or not a String.
     */
    public String getPrompt() {
        Object val = findOrCreate(NovaValue.STRING_ATTR_3).getRawValue();
        if (val == null || !(val instanceof String)) {
            return "";
        }
        return (String) val;
    }

    /**
     * Labels of dirty entries across the whole tree, in tree order, skipping empty labels.
     */
    public ArrayList collectNames() {
        ArrayList values = new ArrayList();
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            String str = item.getLabel();
            if (item.isDirty() && !str.isEmpty()) {
                values.add(str);
            }
        }
        return values;
    }

    /**
     * Concatenates getFlags with no separator; for example, D and X give DX.
     */
    public String getFlagString() {
        String str = "";
        for (String i : getFlags()) {
            str = str + i;
        }
        return str;
    }

    /**
     * The live list, not a copy, so changes to it change the session.
     */
    public LinkedList<ListValue> getItems() {
        return this.items;
    }

    public int getDepth() {
        return this.depth;
    }

    public Message getTable() {
        return this.table;
    }

    /**
     * Formatting is delegated to the root group's label owner, which receives the whole session.
     */
    public String getRootName() {
        return getRoot().getLabelOwner().formatItem(this);
    }

    /**
     * Collects one short marker per set flag across the whole tree. Only FLAG, NUMFLAG, DYNAMIC
     * and ENABLE fields contribute; other types are ignored.
     */
    public String[] getFlags() {
        ArrayList flags = new ArrayList();
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            switch (item.getDef().getType2()) {
                case FLAG:
                    if (item.getBoolean2()) {
                        flags.add(item.getDef().getFlagLabel());
                        break;
                    } else {
                        break;
                    }
                case NUMFLAG:
                    // the label holds "<text>;<flag>"
                    String label = item.getDef().getValueNode().getValue(item.getInt());
                    if (label != null) {
                        String[] parts = label.split(";");
                        if (parts.length > 1) {
                            flags.add(parts[1]);
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                case DYNAMIC:
                    if (item.getBoolean2()) {
                        flags.add("D");
                        break;
                    } else {
                        break;
                    }
                case ENABLE:
                    if (item.getBoolean2()) {
                        flags.add("X");
                        break;
                    } else {
                        break;
                    }
            }
        }
        return (String[]) flags.toArray(new String[flags.size()]);
    }

    /**
     * Reads the count entry written by setNumber; returns -1 when the entry is missing or not an
     * Integer, matching the -1 that reset stores.
     */
    public int getCountValue() {
        ListValue entry = findNamedEntry(FormField.OPERATORS.getCommentKey());
        if (entry != null) {
            Object val = entry.getRawValue();
            if (val != null && (val instanceof Integer)) {
                return ((Integer) val).intValue();
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns a new list on each call: every top-level entry followed by its descendants. Editing
     * the returned list does not change the session.
     */
    public LinkedList<ListValue> getAllEntries() {
        LinkedList<ListValue> flattened = new LinkedList<>();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            flattened.add(item);
            flattened.addAll(item.getDescendants());
        }
        return flattened;
    }

    public ConfigListener getListener() {
        return this.listener;
    }

    /**
     * True only when the group defines a field named enable, a matching entry exists, and its
     * Boolean value differs from the field's isInv flag.
     */
    public boolean isEnableChanged() {
        FormField enumDef = getRoot().findFieldByName("enable");
        if (enumDef != null) {
            ListValue item = findMatchingEntry(enumDef);
            if (item == null) {
                return false;
            }
            Object val = item.getRawValue();
            if (val != null && (val instanceof Boolean) && enumDef.isInv() != ((Boolean) val).booleanValue()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the non-condition entry named dynamic; false when it is missing or not a Boolean.
     */
    public boolean isDynamic() {
        Object val = findNamedEntry("dynamic").getRawValue();
        if (val != null && (val instanceof Boolean)) {
            return ((Boolean) val).booleanValue();
        }
        return false;
    }

    /**
     * Reads the non-condition entry named invalid; false when it is missing or not a Boolean.
     */
    public boolean isInvalid() {
        Object val = findNamedEntry("invalid").getRawValue();
        if (val != null && (val instanceof Boolean)) {
            return ((Boolean) val).booleanValue();
        }
        return false;
    }

    public void addItem(ListValue item) {
        this.items.add(item);
    }

    /**
     * Reads the entry with id BOOL_ATTR_6 anywhere in the tree; false when it is missing or not a
     * Boolean.
     */
    public boolean isCustom() {
        Object val = findOrCreate(NovaValue.BOOL_ATTR_6).getRawValue();
        if (val != null && (val instanceof Boolean)) {
            return ((Boolean) val).booleanValue();
        }
        return false;
    }

    public void addAllItems(ArrayList items) {
        this.items.addAll(items);
    }

    public boolean getChanged() {
        return this.changed;
    }

    /**
     * For each top-level entry, finds the entry with a matching definition in other and hands the
     * pair to mergeInto. A match with an invalid id is used only when it is an OPT field.
     */
    public void copyValuesFrom(ConfigSession other, boolean deepCopy) {
        Iterator it = getItems().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            ListValue matchingItem = other.findMatchingEntry(item.def);
            if (matchingItem != null && (!matchingItem.getDef().getId().isInvalid() || matchingItem.def.getType2() == FieldType.OPT)) {
                item.mergeInto(matchingItem, deepCopy);
            }
        }
    }

    public void fireChange(FormField fieldDef, ListValue item) {
        getListener().onChange(fieldDef, item);
    }

    public void fireReset() {
        getListener().onReset();
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Tells the listener that an edited value may change what the other fields show. Values the
     * listener sets while it refreshes do not start another update.
     */
    public void update() {
        updating = true;
        fireReset();
        updating = false;
    }

    /**
     * Fields without a valid id are found by name and map tab among non-condition entries, giving
     * a placeholder when absent. Fields with an id are searched only among top-level entries,
     * giving null when absent.
     */
    public ListValue findForSymbol(FormField valueDef) {
        if (valueDef.getId().isInvalid()) {
            return findNamedValued(valueDef.getName(), valueDef.getMapTab());
        }
        return findDirectEntry(valueDef.getId());
    }

    /**
     * Top-level entries only, unlike findPropertyEntry.
     */
    public ListValue findDirectEntry(NovaValue propId) {
        Iterator it = getItems().iterator();
        while (it.hasNext()) {
            ListValue entry = (ListValue) it.next();
            if (entry.getDef().getId() != null && entry.def.getId().equalsValue(propId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Only top-level entries are marked; descendants keep their marks.
     */
    public void markAllVisible() {
        Iterator it = getItems().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            item.setVisited(true);
        }
    }

    /**
     * Updates the entry with id STRING_ATTR_3 anywhere in the tree, or else appends a new
     * top-level one named by the operator name. The new entry is built without a session
     * reference.
     */
    public ListValue setPrompt(String value) {
        ListValue item = findPropertyEntry(NovaValue.STRING_ATTR_3);
        if (item != null) {
            item.setValue(value);
            return item;
        }
        ListValue item2 = new ListValue(new FormField(FormField.OPERATORS.getOperatorName()).withId(NovaValue.STRING_ATTR_3), getRoot());
        item2.setValue(value);
        addItem(item2);
        return item2;
    }

    /**
     * Same pattern as setPrompt, for U32_ATTR_11. A new entry is named by the comment key, the
     * name getCountValue and collectValues look for.
     */
    public void setNumber(int value) {
        ListValue item = findPropertyEntry(NovaValue.U32_ATTR_11);
        if (item != null) {
            item.setValue(value);
            return;
        }
        ListValue item2 = new ListValue(new FormField(FormField.OPERATORS.getCommentKey()).withId(NovaValue.U32_ATTR_11), getRoot());
        item2.setValue(value);
        addItem(item2);
    }

    /**
     * Clears marks on top-level entries only.
     */
    public void resetAll() {
        Iterator it = getItems().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            item.clearMarks();
        }
    }

    /**
     * Builds the MsgField list to send from the top-level entries and, where allowed, their
     * descendants; fields with a path are never written. Some OPT entries write nothing
     * themselves: those that are visited, still in their default on or off state, and have no
     * value or no id. The ids of their children are collected instead and sent together as one
     * U32ARRAY_ATTR_3 array at the end. Setting mark pushes each entry past the visited check.
     */
    public ArrayList collectOutput(boolean mark) {
        ArrayList items = new ArrayList();
        ArrayList optIds = new ArrayList();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            FormField def = item.getDef();
            if (def.getPath().length > 0) {
                continue;
            }
            if (def.getType2().equals(FieldType.OPT)) {
                boolean hasValue = item.hasValue();
                boolean blank = def.getId().isInvalid();
                boolean changedState = item.getBoolean2() != def.isInv();
                // an unchanged option only reports the ids of its children
                if ((blank || !hasValue) && !changedState && item.isVisited()) {
                    Iterator childIt = item.getChildren().iterator();
                    while (childIt.hasNext()) {
                        ListValue child = (ListValue) childIt.next();
                        optIds.add(child.getDef().getId());
                    }
                    continue;
                }
            }
            // An entry is written when mark is set, when it is visited, or when it is editable;
            // addValueEntry still applies its own filter.
            if (mark || item.isVisited() || item.def.isEditableField()) {
                addValueEntry(items, item);
            }
            // Descendants are skipped for unvisited non-group entries with a real id, for options
            // without an id that are switched off, and for entries whose id is a message or
            // message array.
            if (!item.isVisited() && !mark && !def.getId().isInvalid() && !def.getType2().equals(FieldType.GROUP)
                    || def.isOpt() && def.getId().isInvalid() && !item.getBoolean2()
                    || item.getDef().getId().isMessage() || item.getDef().getId().isMessageArray()) {
                continue;
            }
            Iterator it2 = item.getAllDescendants().iterator();
            while (it2.hasNext()) {
                ListValue child2 = (ListValue) it2.next();
                addValueEntry(items, child2);
            }
        }
        // Example: one unchanged option with two children gives a two-element array of their
        // encoded ids, appended as the last field.
        int[] numOptIds = new int[optIds.size()];
        for (int i = 0; i < optIds.size(); i++) {
            numOptIds[i] = ((NovaValue) optIds.get(i)).getEncoded();
        }
        if (optIds.size() > 0) {
            items.add(new MsgField(NovaValue.U32ARRAY_ATTR_3, numOptIds));
        }
        return items;
    }

    /**
     * One line per edited entry whose number lies outside the bounds of its field, for example
     * "mtu is out of range"; empty when every value may be saved.
     */
    public ArrayList<String> getValidationErrors() {
        ArrayList<String> errors = new ArrayList<>();
        for (ListValue item : getAllEntries()) {
            // Entries with no value are never reported even when visited, and unvisited entries
            // are ignored.
            if (item.isVisited() && item.getRawValue() != null && !item.isInRange()) {
                errors.add(item.getDef().getName() + " is out of range");
            }
        }
        return errors;
    }

    /** An object of a prefix group, which takes no comment of its own. */
    public boolean isPrefixType() {
        return getRoot().getType3() == FieldType.PREFIX;
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Evaluates every top-level entry against the root service's action map. evaluate sets each
     * entry's dirty flag from the result, but only CONDITION entries also take the result as their
     * value.
     */
    public void updateConditions() {
        Iterator it = getItems().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            boolean check = evaluate(getRoot().getService().getActionMap(), item);
            if (item.def.getType2().equals(FieldType.CONDITION)) {
                item.setValue(check);
            }
        }
    }

    public void refreshTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The entry's dirty flag is set to the result, whatever the entry's type.
     */
    public boolean evaluate(Router formatter, ListValue item) {
        boolean condValue = item.getDef().matches(formatter, this);
        item.setDirty(condValue);
        return condValue;
    }

    /**
     * For each structural entry in items, computes a per-second rate of the counter it names.
     * Elapsed seconds are this session's timestamp minus diff, divided by 1000; the old counter is
     * looked up in items and the current one in this session. Example: timestamp 12000 and diff
     * 10000 give 2.0 seconds, and counters 3000 then 5000 give a rate of 1000.0.
     */
    public void updateRates(LinkedList items, long diff) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            FormField fc = item.getDef();
            if (fc.isStructural()) {
                double diff2 = (this.timestamp - diff) / 1000.0d;
                String value = fc.getValue();
                ListValue old = findSecondary(value, "", false, null, items);
                ListValue curr = findNamedEntry(fc.getValue());
                long currValue = curr.getLong();
                long oldValue = currValue;
                // Without an old sample, the old value equals the current one, so the rate comes
                // out as 0.
                if (old != null) {
                    oldValue = old.getLong();
                }
                // An old value of 0 leaves the rate and the matching entry untouched.
                if (oldValue != 0) {
                    // Intervals of 0.05 seconds or less store 0 instead of dividing by a tiny
                    // time.
                    if (diff2 > 0.05d) {
                        item.setValue((currValue - oldValue) / diff2);
                    } else {
                        item.setValue(0);
                    }
                    // The computed rate is also copied into this session's entry for the same
                    // field.
                    ListValue out = findMatchingEntry(fc);
                    out.setValue(item.getRawValue());
                }
            }
        }
    }

    /**
     * Each call makes a new DisplayItem for this session and the given column.
     */
    public DisplayItem getResolver(ColumnConfig config) {
        return new DisplayItem(this, config);
    }

    /**
     * Sets the count to -1 and clears dynamic when it is set. It then marks visited the entry
     * named by the root's type field and every other entry holding a value, except selectable
     * read-only aliases. Those aliases are emptied of their value and their extra values.
     */
    public void reset() {
        setNumber(-1);
        if (isDynamic()) {
            findNamedEntry("dynamic").setValue(Boolean.FALSE);
        }
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            if (item.getDef().getName().equals(getRoot().getTypeOn())) {
                item.setVisited(true);
            } else if (!item.getDef().isReadOnlyAlias() || !item.getDef().isSelectable()) {
                if (item.getRawValue() != null) {
                    item.setVisited(true);
                }
            } else {
                item.setValue(null);
                item.clearValues();
            }
        }
    }

    /**
     * Tries three ways in turn. With a valid id, it takes the first entry of that id with equal
     * name, values and map tab. With an empty name, it takes a top-level entry whose definition
     * equals valueDef (only when the id is invalid), then the first entry with that id. Otherwise
     * it takes a non-condition entry with the same name, map tab and id. Returns null when none
     * fits.
     */
    public ListValue findMatchingEntry(FormField valueDef) {
        if (!valueDef.getId().isInvalid()) {
            Iterator it = findByKeyList(valueDef.getId()).iterator();
            while (it.hasNext()) {
                ListValue item = (ListValue) it.next();
                FormField itemDef = item.getDef();
                boolean equalName = itemDef.getName().equals(valueDef.getName());
                boolean equalVals = Arrays.equals(itemDef.getVals(), valueDef.getVals());
                boolean equalSym = itemDef.getMapTab().equals(valueDef.getMapTab());
                boolean sameId = valueDef.getId().equalsValue(itemDef.getId());
                if (equalName && equalVals && equalSym) {
                    return item;
                }
            }
        }
        if (valueDef.getName().isEmpty()) {
            if (valueDef.getId().isInvalid()) {
                Iterator it2 = getItems().iterator();
                while (it2.hasNext()) {
                    ListValue item2 = (ListValue) it2.next();
                    if (item2.getDef().equals(valueDef)) {
                        return item2;
                    }
                }
            }
            return findPropertyEntry(valueDef.getId());
        }
        ArrayList named = findBySymbolName(valueDef.getName());
        Iterator it3 = named.iterator();
        while (it3.hasNext()) {
            ListValue item3 = (ListValue) it3.next();
            FormField itemDef2 = item3.getDef();
            boolean equalSym2 = itemDef2.getMapTab().equals(valueDef.getMapTab());
            boolean sameId2 = valueDef.getId().equalsValue(itemDef2.getId());
            if (equalSym2 && sameId2) {
                return item3;
            }
        }
        Iterator it4 = named.iterator();
        while (it4.hasNext()) {
            ListValue item4 = (ListValue) it4.next();
            FormField itemDef3 = item4.getDef();
            boolean equalSym3 = itemDef3.getMapTab().equals(valueDef.getMapTab());
            boolean sameId3 = valueDef.getId().equalsValue(itemDef3.getId());
            if (equalSym3 && sameId3) {
                return item4;
            }
        }
        return null;
    }

    /**
     * Searches the whole tree, in tree order, excluding condition entries.
     */
    public ArrayList findBySymbolName(String sym) {
        ArrayList matches = new ArrayList();
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            boolean sameName = item.def.getName().equals(sym);
            boolean notCondition = item.def.getType2() != FieldType.CONDITION;
            if (sameName && notCondition) {
                matches.add(item);
            }
        }
        return matches;
    }

    /**
     * Searches the whole tree; entries without an id are skipped.
     */
    public ArrayList findByKeyList(NovaValue attrId) {
        ArrayList matches = new ArrayList();
        Iterator it = getAllEntries().iterator();
        while (it.hasNext()) {
            ListValue item = (ListValue) it.next();
            if (item.getDef().getId() != null && item.def.getId().equalsValue(attrId)) {
                matches.add(item);
            }
        }
        return matches;
    }

    /**
     * Never null; see findNamedFull.
     */
    public ListValue findNamedEntry(String sym) {
        return findNamedValued(sym, "");
    }

    public ListValue findNamedValued(String sym, String item) {
        return findNamedFull(sym, item, false);
    }

    /**
     * Searches non-condition entries across the tree and returns a blank placeholder bound to this
     * session when none matches.
     */
    public ListValue findNamedFull(String sym, String item, boolean fuzzy) {
        LinkedList items = getAllEntries();
        return findSecondary(sym, item, fuzzy, new ListValue(new FormField(""), getRoot(), this), items);
    }

    /**
     * Fuzzy variant: a same-named entry that holds a value is preferred over one without.
     */
    public ListValue findNamedPrimary(String sym, String item) {
        return findNamedFull(sym, item, true);
    }

    /**
     * The placeholder returned when nothing matches is not added to items, so values set on it are
     * not kept by the session.
     */
    public ListValue findOrCreate(NovaValue attrId) {
        ListValue attr = findPropertyEntry(attrId);
        return attr == null ? new ListValue(new FormField(""), getRoot(), this) : attr;
    }
}
