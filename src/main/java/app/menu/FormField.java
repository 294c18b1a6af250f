package app.menu;

import app.codes.NovaValue;
import app.config.ConfigParser;
import app.config.ConfigParser.FieldType;
import app.menu.filter.Router;
import app.queue.RouterConnection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One field of a menu group's form or list, as read from a definitions file by
 * ConfigParser.MapReader.readField. The with* setters return this so that the reader can chain
 * them. Keys that only need to be present are kept as Boolean.TRUE in the attribute map, numbers
 * and texts under the definition's key, so a missing key reads as the Params default (0, "",
 * false; scale 1, radix 10, sep "/").
 */
public class FormField implements Cloneable {

    /**
     * Names of the entries a session adds by itself: the NUMBER entry (U32_ATTR_11) that map and
     * query groups carry for their count, and the comment entry (STRING_ATTR_3).
     */
    public static final class Operators {
        private final String name;
        private final String operatorName;

        Operators(String name, String operatorName) {
            this.name = name;
            this.operatorName = operatorName;
        }

        public String getName() {
            return name;
        }

        /** The same entry as getName: ConfigSession reads and writes the count through it. */
        public String getCommentKey() {
            return name;
        }

        public String getOperatorName() {
            return operatorName;
        }
    }

    public static final Operators OPERATORS = new Operators("count", "comment");

    /** Labels of the filter operators, indexed by the codes getValueCodes gives. */
    public static final String[] operatorValues = {"is", "is not", "less than", "more than"};

    private static final int[] EQUALITY_CODES = {0, 1};
    private static final int[] ORDERED_CODES = {0, 1, 2, 3};

    private String name;
    private FieldType type = FieldType.UNKNOWN;
    private NovaValue id = NovaValue.invalidValue();
    private final ArrayList<NovaValue> ids = new ArrayList<>();
    private NovaValue oid = NovaValue.invalidValue();
    private NovaValue optId = NovaValue.invalidValue();
    private NovaValue portId = NovaValue.invalidValue();
    private NovaValue maskId = NovaValue.invalidValue();
    private NovaValue highId = NovaValue.invalidValue();
    private final Params params = new Params();
    private final ArrayList<FormField> children = new ArrayList<>();
    private final ArrayList<FieldMapping> listeners = new ArrayList<>();
    private ValueSet valueNode = null;
    private Predicate predicate = Predicate.Companion.create();
    private Object def = null;
    private Object defLow = null;
    private Object defHigh = null;
    private String label = "";
    private ColorTheme icon = null;
    private FormField mapTab = null;

    public FormField(String name) {
        this.name = name;
    }

    public FormField() {
        this("");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The title if there is one, otherwise the name. */
    @Override
    public String toString() {
        String title = getTitle();
        return title.isEmpty() ? name : title;
    }

    // ---- type and ids

    public FormField setType(FieldType type) {
        this.type = type;
        return this;
    }

    public FormField setTypeByName(String type) {
        return setType(ConfigParser.parseFieldType(type));
    }

    public FieldType getType2() {
        return type;
    }

    public FormField withName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public FormField withId(NovaValue id) {
        this.id = id;
        return this;
    }

    public NovaValue getId() {
        return id;
    }

    /**
     * The extra ids (oid, optid, portid, maskid, highid) in the order they were set; a message
     * carries one value for each beside the main one. Setting a kind again replaces its entry.
     */
    public ArrayList<NovaValue> getIds() {
        return ids;
    }

    private NovaValue replaceId(NovaValue old, NovaValue id) {
        ids.remove(old);
        ids.add(id);
        return id;
    }

    public FormField withOid(NovaValue id) {
        oid = replaceId(oid, id);
        return this;
    }

    public FormField withOptId(NovaValue id) {
        optId = replaceId(optId, id);
        return this;
    }

    public FormField withPortId(NovaValue id) {
        portId = replaceId(portId, id);
        return this;
    }

    public FormField withMaskId(NovaValue id) {
        maskId = replaceId(maskId, id);
        return this;
    }

    public FormField withHighId(NovaValue id) {
        highId = replaceId(highId, id);
        return this;
    }

    public NovaValue getOid() {
        return oid;
    }

    public NovaValue getOptId() {
        return optId;
    }

    public NovaValue getPortId() {
        return portId;
    }

    public NovaValue getMaskId() {
        return maskId;
    }

    public NovaValue getHighId() {
        return highId;
    }

    /**
     * The defaults a new value takes under its extra ids: "defmask" (or, without it, "deflen")
     * under the mask id and "defhigh" under the high id. Ids that are not set are left out.
     */
    public HashMap<NovaValue, Object> getIdMap() {
        HashMap<NovaValue, Object> map = new HashMap<>();
        if (!maskId.isInvalid() && (params.containsKey("defmask") || params.containsKey("deflen"))) {
            map.put(maskId, params.containsKey("defmask") ? params.getInt("defmask") : params.getInt("deflen"));
        }
        if (!highId.isInvalid() && defHigh != null) {
            map.put(highId, defHigh);
        }
        return map;
    }

    // ---- tree

    public FormField addChild(FormField child) {
        children.add(child);
        return this;
    }

    public ArrayList<FormField> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Every descendant, each child followed by its own descendants. */
    public ArrayList<FormField> getAllChildren() {
        ArrayList<FormField> all = new ArrayList<>();
        for (FormField child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }

    /**
     * This field, when it has an id and is public or includeHidden is set, followed by the same
     * from each child.
     */
    public ArrayList<FormField> collectFields(boolean includeHidden) {
        ArrayList<FormField> fields = new ArrayList<>();
        if (!id.isInvalid() && (includeHidden || !isNonPublic())) {
            fields.add(this);
        }
        for (FormField child : children) {
            fields.addAll(child.collectFields(includeHidden));
        }
        return fields;
    }

    public FormField withMapTab(FormField tab) {
        this.mapTab = tab;
        return this;
    }

    /** The name of the tab the field was placed in, "" before a group places it. */
    public String getMapTab() {
        return mapTab == null ? "" : mapTab.getName();
    }

    /**
     * Turns a DO_IT field into the group of its own form: same type, path and command, titled by
     * this field, with the children as its fields and parent as its parent, in parent's menu group.
     */
    public ConfigGroup applyTo(ConfigGroup parent) {
        ConfigGroup group = new ConfigGroup(getGroup(), name, getTitle(), getPriority());
        group.copyFrom(this);
        group.setParent(parent);
        if (parent.getService() != null) {
            group.setService(parent.getService());
        }
        for (FormField child : children) {
            group.addField(child);
        }
        return group;
    }

    // ---- values, defaults, rules

    public FormField setValueNode(ValueSet valueNode) {
        this.valueNode = valueNode;
        return this;
    }

    public ValueSet getValueNode() {
        return valueNode;
    }

    public boolean hasValueNode() {
        return valueNode != null;
    }

    /** Takes the option values of another field (its value set) in place of its own. */
    public void copyValuesFrom(FormField source) {
        this.valueNode = source.getValueNode();
    }

    /**
     * The width of this field's column in dp: the type's width when the field names none under
     * 10, else its width in characters times the line spacing.
     */
    public float measure(float lineSpacing) {
        if (getWidth() < 10) {
            return ConfigParser.widthFor(getType2());
        }
        return getWidth() * lineSpacing;
    }

    /** Marks the value sets of this field and its children stale and reloads their stores. */
    public void updateValues(RouterConnection connection) {
        refreshValues(connection, true);
    }

    /**
     * With update set, stores that are already loaded are fetched again; otherwise only missing
     * stores are loaded.
     */
    public void refreshValues(RouterConnection connection, boolean update) {
        if (valueNode != null && connection != null) {
            valueNode.markUnresolved();
            for (int[] path : valueNode.collectPaths()) {
                connection.getFileSync().getStoreUpdating(path, update);
            }
        }
        for (FormField child : children) {
            child.refreshValues(connection, update);
        }
    }

    public FormField setPredicate(Predicate predicate) {
        this.predicate = predicate;
        return this;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    /** Whether the field's predicate holds for the router and the values of session. */
    public boolean matches(Router router, R.ConfigSession session) {
        return predicate.matchesItem(router, this, session);
    }

    public void setDef(Object def) {
        this.def = def;
    }

    public void setDefLow(Object defLow) {
        this.defLow = defLow;
    }

    public void setDefHigh(Object defHigh) {
        this.defHigh = defHigh;
    }

    public Object getDefault() {
        return def;
    }

    public Object getDefLow() {
        return defLow;
    }

    public Object getDefHigh() {
        return defHigh;
    }

    public void setModes(String[] modes) {
        params.put("modes", modes);
    }

    public String[] getModes() {
        return params.getStringArray("modes");
    }

    public void setKeys(String[] keys) {
        params.put("keys", keys);
    }

    public String[] getKeys() {
        return params.getStringArray("keys");
    }

    /** A skin's name for the field; the field's own name until one is set. */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label.isEmpty() ? name : label;
    }

    public FormField withIcon(ColorTheme icon) {
        this.icon = icon;
        return this;
    }

    public ColorTheme getIcon() {
        return icon;
    }

    public void addListener(FieldMapping mapping) {
        listeners.add(mapping);
    }

    public ArrayList<FieldMapping> getListeners() {
        return listeners;
    }

    /** Stores a raw attribute such as "src", "dst", "offset", "colors" or "url". */
    public FormField put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String getSrc() {
        return params.getString("src");
    }

    public String getDst() {
        return params.getString("dst");
    }

    public boolean isUrl() {
        return params.getBoolean("url");
    }

    public FormField withPath(int[] path) {
        params.put("path", path);
        return this;
    }

    public int[] getPath() {
        return params.getIntArray("path");
    }

    public FormField withVals(int... vals) {
        params.put("vals", vals);
        return this;
    }

    public int[] getVals() {
        return params.getIntArray("vals");
    }

    /**
     * The filter operators a field offers (codes into operatorValues): all four for number-like
     * types, "is" and "is not" for other valued fields, none for flags, change rates and fields
     * without an id.
     */
    public int[] getValueCodes() {
        if (id.isInvalid() || isStructural()) {
            return new int[0];
        }
        switch (type) {
            case FLAG:
            case NUMFLAG:
            case DYNAMIC:
            case ENABLE:
            case INVALID:
            case COMMENT:
                return new int[0];
            case NUMBER:
            case INTEGER:
            case DECIMAL:
            case FIXED_POINT:
            case BYTES:
            case KBYTES:
            case BITRATE:
            case AGE:
            case INTERVAL:
            case UNIT:
            case BIG_NUMBER:
            case BIG_BYTES:
            case BIG_BITRATE:
            case BIG_DECIMAL:
            case BIG_UNIT:
                return ORDERED_CODES.clone();
            default:
                return EQUALITY_CODES.clone();
        }
    }

    // ---- kinds derived from the type

    public boolean isSecret() {
        return type == FieldType.PASSWORD || type == FieldType.SECRET;
    }

    public boolean hasSecretChild() {
        if (isSecret()) {
            return true;
        }
        for (FormField child : children) {
            if (child.hasSecretChild()) {
                return true;
            }
        }
        return false;
    }

    /** Change-rate fields: their "value" names the counter field the rate is computed from. */
    public boolean isStructural() {
        return type.isChangeRate();
    }

    public boolean isNumFlag() {
        return type == FieldType.NUMFLAG;
    }

    public boolean isSeparator() {
        return type == FieldType.SEPARATOR || type == FieldType.BUTTON_SEP;
    }

    /** Tabs only group the fields that follow them and hold no value of their own. */
    public boolean isNotTabLike() {
        return type != FieldType.TAB && !isSeparator();
    }

    public boolean isStatus() {
        return type == FieldType.STATUS || type == FieldType.STATUS_BAR;
    }

    public boolean isPrefixType() {
        return type == FieldType.PREFIX;
    }

    /** A DO_IT field is the input form of a command: every child is an input. */
    public boolean isInputType() {
        return type == FieldType.DO_IT;
    }

    /** A field the user sees and may pick: every field but the non-public ones. */
    public boolean isSelectable() {
        return !isNonPublic();
    }

    /**
     * The letter a set FLAG field adds to a row's flags: the first letter of its label, upper
     * case ("dynamic" gives "D"); "" for a field without a name.
     */
    public String getFlagLabel() {
        String label = getLabel();
        return label.isEmpty() ? "" : label.substring(0, 1).toUpperCase();
    }

    public boolean isContainerType() {
        return type == FieldType.GROUP || type == FieldType.TUPLE || type == FieldType.UNION || type == FieldType.OPT;
    }

    // ---- numbers

    public FormField withCmd(int cmd) {
        params.put("cmd", cmd);
        return this;
    }

    public int getCmd() {
        return params.getInt("cmd");
    }

    public FormField withMin(int min) {
        params.put("min", min);
        return this;
    }

    public int getMin() {
        return params.getInt("min");
    }

    public FormField withMax(int max) {
        params.put("max", max);
        return this;
    }

    public int getMax() {
        return params.getInt("max");
    }

    /** Whether a length (or number) lies within min and max; a bound of 0 is no bound. */
    public boolean isInRange(int value) {
        int min = getMin();
        int max = getMax();
        return (min == 0 || value >= min) && (max == 0 || value <= max);
    }

    public FormField withCols(int cols) {
        params.put("cols", cols);
        return this;
    }

    public FormField withLines(int lines) {
        params.put("lines", lines);
        return this;
    }

    public int getLines() {
        return params.getInt("lines");
    }

    public FormField withWidth(int width) {
        params.put("width", width);
        return this;
    }

    public int getWidth() {
        return params.getInt("width");
    }

    public FormField withScale(int scale) {
        params.put("scale", scale);
        return this;
    }

    public int getScale() {
        return params.getInt("scale");
    }

    public FormField withRadix(int radix) {
        params.put("radix", radix);
        return this;
    }

    public int getRadix() {
        return params.getInt("radix");
    }

    public FormField withOptVal(int optVal) {
        params.put("optval", optVal);
        return this;
    }

    /** The value an optional field takes when left empty; null when "optval" is not given. */
    public Integer getOptVal() {
        return params.containsKey("optval") ? params.getInt("optval") : null;
    }

    public FormField withDefLen(int defLen) {
        params.put("deflen", defLen);
        return this;
    }

    public FormField withDefMask(int defMask) {
        params.put("defmask", defMask);
        return this;
    }

    public FormField withColumns(int columns) {
        params.put("columns", columns);
        return this;
    }

    public int getColumns() {
        return params.getInt("columns");
    }

    public FormField withPriority(int priority) {
        params.put("priority", priority);
        return this;
    }

    public int getPriority() {
        return params.getInt("priority");
    }

    public FormField withAutoRefresh(int autoRefresh) {
        params.put("autorefresh", autoRefresh);
        return this;
    }

    /** How often, in ms, a field with its own path is read again; 0 when it is read once. */
    public int getPollInterval() {
        return params.getInt("autorefresh");
    }

    /** A value the router keeps changing while it runs, read again every poll interval. */
    public boolean isRuntime() {
        return getPollInterval() > 0;
    }

    // ---- texts

    public FormField withVal(String val) {
        params.put("val", val);
        return this;
    }

    public String getVal() {
        return params.getString("val");
    }

    public FormField withAllow(String allow) {
        params.put("allow", allow);
        return this;
    }

    public String getAllow() {
        return params.getString("allow");
    }

    public FormField withOk(String ok) {
        params.put("ok", ok);
        return this;
    }

    public FormField withOn(String on) {
        params.put("on", on);
        return this;
    }

    public String getOn() {
        return params.getString("on");
    }

    public FormField withOron(String oron) {
        params.put("oron", oron);
        return this;
    }

    public FormField withTab(String tab) {
        params.put("tab", tab);
        return this;
    }

    public String getTab() {
        return params.getString("tab");
    }

    public FormField withSep(String sep) {
        params.put("sep", sep);
        return this;
    }

    public String getSep() {
        return params.getString("sep");
    }

    public FormField withHint(String hint) {
        params.put("hint", hint);
        return this;
    }

    public FormField withOpen(String open) {
        params.put("open", open);
        return this;
    }

    public String getOpen() {
        return params.getString("open");
    }

    public FormField withValue(String value) {
        params.put("value", value);
        return this;
    }

    public String getValue() {
        return params.getString("value");
    }

    public FormField withGroup(String group) {
        params.put("group", group);
        return this;
    }

    public String getGroup() {
        return params.getString("group");
    }

    public FormField withTitle(String title) {
        params.put("title", title);
        return this;
    }

    public String getTitle() {
        return params.getString("title");
    }

    public FormField withSelon(String selon) {
        params.put("selon", selon);
        return this;
    }

    public String getSelon() {
        return params.getString("selon");
    }

    public FormField withConfirm(String confirm) {
        params.put("confirm", confirm);
        return this;
    }

    public String getConfirm() {
        return params.getString("confirm");
    }

    public FormField withPrefix(String prefix) {
        params.put("prefix", prefix);
        return this;
    }

    public String getPrefix() {
        return params.getString("prefix");
    }

    public FormField withPostfix(String postfix) {
        params.put("postfix", postfix);
        return this;
    }

    public String getPostfix() {
        return params.getString("postfix");
    }

    public FormField withFilterOn(String filterOn) {
        params.put("filteron", filterOn);
        return this;
    }

    public FormField withErrorPrefix(String errorPrefix) {
        params.put("errorprefix", errorPrefix);
        return this;
    }

    public String getErrorPrefix() {
        return params.getString("errorprefix");
    }

    // ---- presence flags

    private FormField mark(String key) {
        params.put(key, Boolean.TRUE);
        return this;
    }

    public FormField withRo() {
        return mark("ro");
    }

    /** Read-only, whether from "ro", its type or all of its children being read-only. */
    public boolean isReadOnlyAlias() {
        return params.getBoolean("ro");
    }

    public FormField withOpt() {
        return mark("opt");
    }

    public boolean isOpt() {
        return params.getBoolean("opt");
    }

    public FormField withInv() {
        return mark("inv");
    }

    public boolean isInv() {
        return params.getBoolean("inv");
    }

    public FormField withHold() {
        return mark("hold");
    }

    /** A "hold" field is written with every save, whether it was edited or not. */
    public boolean isEditableField() {
        return params.getBoolean("hold");
    }

    public FormField withHide() {
        return mark("hide");
    }

    public boolean isHide() {
        return params.getBoolean("hide");
    }

    public FormField withBand() {
        return mark("band");
    }

    public FormField withRadio() {
        return mark("radio");
    }

    public boolean isRadio() {
        return params.getBoolean("radio");
    }

    public FormField withRange() {
        return mark("range");
    }

    public boolean isRange() {
        return params.getBoolean("range");
    }

    public FormField withIpList() {
        return mark("iplist");
    }

    public FormField withMakeRo() {
        return mark("makero");
    }

    public FormField withSorted() {
        return mark("sorted");
    }

    public FormField withSingle() {
        return mark("single");
    }

    public boolean isSingle() {
        return params.getBoolean("single");
    }

    public FormField withGlobal() {
        return mark("global");
    }

    public boolean isGlobal() {
        return params.getBoolean("global");
    }

    public FormField withCombine() {
        return mark("combine");
    }

    public FormField withCompact() {
        return mark("compact");
    }

    public boolean isCompact() {
        return params.getBoolean("compact");
    }

    public FormField withOverride() {
        return mark("override");
    }

    public boolean isOverride() {
        return params.getBoolean("override");
    }

    public FormField withRelative() {
        return mark("relative");
    }

    public boolean isRelative() {
        return params.getBoolean("relative");
    }

    public FormField withSeparate() {
        return mark("separate");
    }

    public FormField withRandomDef() {
        return mark("randomdef");
    }

    public FormField withNonPublic() {
        return mark("nonpublic");
    }

    public boolean isNonPublic() {
        return params.getBoolean("nonpublic");
    }

    public FormField withAutoStart() {
        return mark("autostart");
    }

    public boolean isAutoStart() {
        return params.getBoolean("autostart");
    }

    public FormField withNonGlobal() {
        return mark("nonglobal");
    }

    public boolean isNonGlobal() {
        return params.getBoolean("nonglobal");
    }

    public FormField withOnCommited() {
        return mark("oncommited");
    }

    public FormField withHardFilter() {
        return mark("hardfilter");
    }

    public boolean isHardFilter() {
        return params.getBoolean("hardfilter");
    }

    public FormField withResolvAddr() {
        return mark("resolvaddr");
    }

    public boolean isResolvAddr() {
        return params.getBoolean("resolvaddr");
    }

    public FormField withHostNonZero() {
        return mark("hostnonzero");
    }

    public boolean isHostNonZero() {
        return params.getBoolean("hostnonzero");
    }

    public FormField withZeroInvalid() {
        return mark("zeroinvalid");
    }

    public boolean isZeroInvalid() {
        return params.getBoolean("zeroinvalid");
    }

    public FormField withHideOnEmpty() {
        return mark("hideonempty");
    }

    public boolean isHideOnEmpty() {
        return params.getBoolean("hideonempty");
    }

    /** Whether a group without its own id lists its unset children too; read from "showunset". */
    public boolean getShowUnset() {
        return params.getBoolean("showunset");
    }

    /** Whether an option's children show the default value; read from "showdefault". */
    public boolean getShowDefault() {
        return params.getBoolean("showdefault");
    }

    public FormField withSortByValue() {
        return mark("sortbyvalue");
    }

    public FormField withGlobalButton() {
        return mark("globalbutton");
    }

    public FormField withoutTitle() {
        return mark("withouttitle");
    }

    public FormField withQr() {
        return mark("qr");
    }

    public boolean isQr() {
        return params.getBoolean("qr");
    }

    public FormField withHideDynamicly() {
        return mark("hidedynamicly");
    }

    public FormField withStrict() {
        return mark("strict");
    }

    public boolean isStrict() {
        return params.getBoolean("strict");
    }

    public FormField withAllowIpv4() {
        return mark("allowipv4");
    }

    public boolean isAllowIpv4() {
        return params.getBoolean("allowipv4");
    }

    /** The "colors" thresholds the parser stored, or none. */
    @SuppressWarnings("unchecked")
    public ArrayList<Style> getColors() {
        return params.get("colors") instanceof ArrayList ? (ArrayList<Style>) params.get("colors") : new ArrayList<>();
    }
}
