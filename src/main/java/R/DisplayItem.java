package R;

import android.util.Log;

import app.codes.NovaValue;
import app.columns.ColumnConfig;
import app.config.ConfigParser;
import app.menu.ColorTheme;
import app.menu.ConfigGroup;
import app.menu.FieldMapping;
import app.menu.FormField;
import app.menu.Style;
import app.menu.TextComposer;
import app.menu.filter.Router;
import app.menu.message.Message;
import app.network.AddressUtils;

import com.garlevan.android.tikapp.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Display model for one list row, filled from a ConfigSession by populate and read through the
 * getters.
 */
public class DisplayItem {

    private ConfigGroup definition;
    private int index = -1;
    private int flags = 0;
    private int linkedIndex = -1;
    private int numericValue = -1;
    private long timestamp;
    private boolean readOnly = false;
    private boolean enabled = false;
    private boolean selectable = false;
    private boolean required = false;
    private boolean expanded = false;
    private String unit;
    private String label = "";
    private String title = "";
    private String value = "";
    private String details = "";
    private ColorTheme parentGroup;
    private HashMap<String, String> valueMap = new HashMap<>();
    private HashMap<String, Long> timestampMap = new HashMap<>();
    private Message formatter = null;
    private String prefix = "";
    private String textPart = "";
    int color = 0xff000000;
    private HashMap<String, ListValue> fieldMap = new HashMap<>();
    private ArrayList<FormField> children = new ArrayList<>();

    /**
     * Delegates with the session's root. The second constructor never reads that argument.
     */
    public DisplayItem(ConfigSession cfgSession, ColumnConfig colcfg) {
        this(cfgSession, cfgSession.getRoot(), colcfg);
    }

    /**
     * Every scalar field is overwritten and both maps are cleared, so populate can refill an
     * existing item. fieldMap and children are not cleared, so entries from an earlier call stay.
     */
    public void populate(ConfigSession cfgSession, ColumnConfig colcfg) {
        this.formatter = cfgSession.getTable();
        this.timestamp = cfgSession.getTimestamp();
        // A message on the session takes precedence for index, required, title and expanded.
        // Without one they come from the session's own getters.
        if (cfgSession.getTable() != null) {
            this.index = cfgSession.getTable().getIndex();
            this.required = cfgSession.getTable().getBooleanOrDefault(NovaValue.BOOL_ATTR_2, false);
            this.title = cfgSession.getTable().getStringOrDefault(NovaValue.STRING_ATTR_3, "");
            this.expanded = cfgSession.getTable().getBooleanOrDefault(NovaValue.BOOL_ATTR_3, false);
        } else {
            this.index = cfgSession.getCountValue();
            this.required = cfgSession.isDynamic();
            this.title = cfgSession.getPrompt();
            this.expanded = cfgSession.isInvalid();
        }
        this.readOnly = cfgSession.isEnableChanged();
        this.enabled = cfgSession.isCustom();
        this.label = cfgSession.getHelpText();
        this.flags = cfgSession.getDepth();
        this.definition = cfgSession.getRoot();
        this.value = "";
        this.details = "";
        this.valueMap.clear();
        this.timestampMap.clear();
        String inherit = cfgSession.getRoot().getEffectiveInherit();
        // An empty inherit name means the root's own entry is the parent group. Otherwise the
        // named entry's second int value is used as an index into the root's entries.
        if (inherit.isEmpty()) {
            this.parentGroup = cfgSession.getRoot().getEntry();
        } else {
            int refIdx = cfgSession.findNamedEntry(inherit).getIntValue2();
            this.parentGroup = cfgSession.getRoot().getEntryAt(refIdx);
        }
        TextComposer primaryFormatter = this.definition.getLabelOwner();
        this.value = primaryFormatter.formatItem(cfgSession);
        String fieldName = primaryFormatter.getFirstText();
        String mapTab = "";
        FormField primaryField = this.definition.findFieldByName(primaryFormatter.getFirstText());
        if (primaryField != null) {
            fieldName = primaryField.getName();
            mapTab = primaryField.getMapTab();
        }
        if (!fieldName.isEmpty()) {
            this.valueMap.put(primaryField + "::" + mapTab, this.value);
        }
        if (this.value.isEmpty()) {
            this.value = this.definition.getPrefixName();
        }
        boolean isQueryDef = this.definition.getType3() == ConfigParser.FieldType.QUERY;
        String treeBinding = this.definition.getTreeOn();
        if (!treeBinding.isEmpty()) {
            ListValue treeRef = cfgSession.findNamedEntry(treeBinding);
            this.linkedIndex = treeRef.getInt();
        }
        this.unit = cfgSession.getFlagString();
        // Column config is resolved in this order: the argument, then the app-wide database if it
        // exists, then a fresh config loaded from the definition.
        if (colcfg == null && MainActivity.Companion.getListConfigDatabase() != null) {
            colcfg = MainActivity.Companion.getListConfigDatabase().getOrCreateConfig(this.definition);
        } else if (colcfg == null) {
            colcfg = new ColumnConfig();
            colcfg.loadFromMap(this.definition);
        }
        ArrayList<String> usedFields = new ArrayList<>();
        StringBuilder detailBuilder = new StringBuilder();
        for (ListValue fieldValue : cfgSession.getItems()) {
            FormField fieldSchema = fieldValue.getDef();
            String fieldKey = fieldSchema.getName();
            String mapKey = fieldKey + "::" + fieldSchema.getMapTab();
            // Skips non-public, unnamed and container fields, and already-used names. It also
            // skips fields the column config hides. Outside query definitions it skips the primary
            // field, which is already in value.
            if ((fieldSchema.isNonPublic() || fieldSchema.getName().isEmpty() || fieldSchema.isContainerType() || (!isQueryDef && fieldKey.equals(primaryFormatter.getFirstText()))) || fieldKey.isEmpty() || usedFields.contains(fieldKey) || !colcfg.hasField(fieldSchema))
                continue;
            String renderedValue = fieldValue.getDisplayText();
            // When hidePasswords is set, secret fields show a fixed mask in both the value map and
            // the details text.
            if (Router.hidePasswords && fieldSchema.isSecret()) {
                renderedValue = "*****";
            }
            this.valueMap.put(mapKey, renderedValue);
            if (fieldSchema.getId().isInteger()) {
                this.timestampMap.put(mapKey, fieldValue.getNumber().longValue());
            }
            // Once value is non-empty, every further field becomes a "name: value" line in
            // details. The first field seen while value is still empty becomes the value instead.
            if (isQueryDef || !this.value.isEmpty()) {
                if (detailBuilder.length() > 0) {
                    detailBuilder.append('\n');
                }
                detailBuilder.append(fieldSchema.toString());
                detailBuilder.append(": ");
                detailBuilder.append(renderedValue);
                usedFields.add(mapKey);
            } else {
                this.value = renderedValue;
                // With an empty primary formatter, that field is listed in details as well.
                if (primaryFormatter.isEmpty()) {
                    if (detailBuilder.length() > 0) {
                        detailBuilder.append('\n');
                    }
                    detailBuilder.append(fieldSchema.getName());
                    detailBuilder.append(": ");
                    detailBuilder.append(renderedValue);
                    usedFields.add(mapKey);
                }
            }
        }
        this.details = detailBuilder.toString();
        for (FormField childField : cfgSession.getRoot().getContextMenus()) {
            for (FieldMapping mapping : childField.getListeners()) {
                String dependencyKey = mapping.getSrc();
                if (dependencyKey.isEmpty()) {
                    dependencyKey = "id";
                }
                if (!this.fieldMap.containsKey(dependencyKey)) {
                    // The "id" key resolves to attribute U32_ATTR_11 and is created if absent.
                    // Other keys are looked up by name.
                    ListValue dependencyValue = dependencyKey.equals("id") ? cfgSession.findOrCreate(NovaValue.U32_ATTR_11) : cfgSession.findNamedEntry(dependencyKey);
                    this.fieldMap.put(dependencyKey, dependencyValue);
                }
            }
            // Only context menus whose condition matches this device and session are attached as
            // children.
            if (childField.matches(this.definition.getService().getActionMap(), cfgSession)) {
                this.children.add(childField);
            }
        }
        // Only one trailing newline is removed.
        if (this.details.endsWith("\n")) {
            this.details = this.details.substring(0, this.details.length() - 1);
        }
        this.selectable = cfgSession.findNamedEntry(this.definition.getFullTitle()).getBoolean2();
        // Alpha 0xe2 over the first matching style's color, or over white when none matches
        int resolvedColor = 0xe2ffffff;
        if (this.definition.hasColors()) {
            for (Style colorStyle : this.definition.getColors()) {
                if (definition.findCondition(colorStyle.getState()).matches(definition.getService().getActionMap(), cfgSession)) {
                    resolvedColor = 0xe2000000 | colorStyle.getIndex();
                    break;
                }
            }
        }
        this.color = resolvedColor;
        String entryPrefix = cfgSession.getRoot().getTabPrefix();
        // Removes the root's tab prefix for display; getFullValue puts it back. Example: prefix
        // "ether" and value "ether12" leave value "12".
        if (!entryPrefix.isEmpty() && this.value.startsWith(entryPrefix)) {
            this.prefix = cfgSession.getRoot().getTabPrefix();
            this.value = this.value.replace(prefix, "");
            if (!this.value.isEmpty()) {
                String numericBuffer = this.value;
                // Split into the leading digits and the text that follows them
                if (!AddressUtils.isNumeric(numericBuffer)) {
                    this.textPart = null;
                    numericBuffer = "";
                    for (char currentChar : this.value.toCharArray()) {
                        // Once a non-digit appears, it and everything after go to textPart.
                        // "12ab3" gives digits "12" and textPart "ab3". An all-digit value leaves
                        // textPart null.
                        if ((this.textPart != null) || currentChar < '0' || currentChar > '9') {
                            if (this.textPart == null) {
                                this.textPart = "";
                            }
                            this.textPart += currentChar;
                        } else {
                            numericBuffer += currentChar;
                        }
                    }
                }
                // A value that passes the numeric check is parsed whole. Otherwise only the
                // leading digits are parsed.
                if (!numericBuffer.isEmpty() && numericBuffer.length() <= 11) {
                    this.numericValue = Integer.valueOf(numericBuffer);
                }
            }
        }
    }

    /**
     * Lookup by attribute code takes precedence. Lookup by source key is the fallback when the
     * code is invalid or not found.
     */
    public ListValue findValueFor(FieldMapping fieldMapping) {
        NovaValue attributeValue = fieldMapping.getSrcSpec();
        if (!attributeValue.isInvalid()) {
            ListValue valueByAttribute = findByAttribute(attributeValue);
            if (valueByAttribute != null) {
                return valueByAttribute;
            }
        }
        return findByKey(fieldMapping.getSrc());
    }

    public ListValue findByAttribute(NovaValue filterValue) {
        // HashMap order is unspecified. If several entries match, any one of them may be returned.
        for (Map.Entry<String, ListValue> fieldEntry : this.fieldMap.entrySet()) {
            if (fieldEntry.getValue().def.getId().equalsValue(filterValue)) {
                return fieldEntry.getValue();
            }
        }
        return null;
    }

    public ListValue findByKey(String key) {
        // An empty key means "id", the same default populate uses when filling fieldMap.
        String effectiveKey = key.isEmpty() ? "id" : key;
        return this.fieldMap.get(effectiveKey);
    }

    public String getLabel() {
        return this.label;
    }

    public ConfigGroup getDefinition() {
        return this.definition;
    }

    public int getColor() {
        return this.color;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * Keys have the form "name::mapTab".
     */
    public String getValueOr(String valueKey, String fallbackValue) {
        if (this.valueMap.containsKey(valueKey)) {
            return this.valueMap.get(valueKey);
        }
        return fallbackValue;
    }

    public ColorTheme getParentGroup() {
        return this.parentGroup;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getDetails() {
        return this.details;
    }

    /**
     * Entries follow the order of fields. Fields with no stored value map to "". When reverse is
     * set, the primary field is included even if it is non-public.
     */
    public LinkedHashMap<String, String> buildValueMap(ArrayList<FormField> fields, boolean reverse, ColumnConfig colcfg) {
        TextComposer primaryComposer = this.definition.getLabelOwner();
        boolean isQueryDef = this.definition.getType3() == ConfigParser.FieldType.QUERY;
        LinkedHashMap<String, String> valueMap = new LinkedHashMap<>();
        for (FormField field : fields) {
            String fieldName = field.getName();
            boolean isPrimary = fieldName.equals(primaryComposer.getFirstText());
            boolean showPrimary = isPrimary && reverse;
            if ((!field.isNonPublic() || showPrimary) && !field.getName().isEmpty() && !field.isContainerType() && (isQueryDef || reverse || !isPrimary) && !fieldName.isEmpty() && colcfg.hasField(field)) {
                String fullKey = field.getName() + "::" + field.getMapTab();
                if (this.valueMap.containsKey(fullKey)) {
                    valueMap.put(fullKey, this.valueMap.get(fullKey));
                } else {
                    valueMap.put(fullKey, "");
                }
            }
        }
        return valueMap;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Adds back the tab prefix that populate stripped from value.
     */
    public String getFullValue() {
        return this.prefix + this.value;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String toString() {
        return this.title + "\n" + this.value + "\n" + this.valueMap;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public void setReadOnly(boolean flag) {
        this.readOnly = flag;
    }

    public void setFlags(int newFlags) {
        this.flags = newFlags;
    }

    /**
     * A null session logs and leaves every field at its default.
     */
    public DisplayItem(ConfigSession session2, ConfigGroup cfgSubtree, ColumnConfig attributeConfig) {
        if (session2 == null) {
            Log.e("TikApp", "Missing item");
            return;
        }
        populate(session2, attributeConfig);
    }
}
