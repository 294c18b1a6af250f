/*
 * Builds the menu model from already-parsed JSON maps and lists: MenuGroup sections, ConfigGroup
 * groups, FormField fields, Chart graphs, TextComposer labels, ValueSet slot definitions and
 * Predicate trees. readSection passes each child map to readGroup, which builds fields, status
 * entries and requests through readField. readField recurses into children, panes, graphs, value
 * sets and predicates. Along the way toInt converts scalars, parseId attribute ids, iconFor icon
 * numbers and readPredicate predicate maps, while parseFieldType maps type names onto the
 * FieldType enum that the readers test through getType2. The static Expr factories at the bottom
 * build the Predicate nodes, and the readers keep no state of their own between calls.
 */
package app.config;

import app.codes.NovaValue;
import app.json.JsonList;
import app.json.JsonMap;
import app.menu.Chart;
import app.menu.ColorTheme;
import app.menu.ConfigGroup;
import app.menu.FieldMapping;
import app.menu.FormField;
import app.menu.MenuGroup;
import app.menu.Predicate;
import app.menu.Style;
import app.menu.TextComposer;
import app.menu.ValueSet;
import app.network.AddressUtils;
import app.queue.RouterConnection;
import app.resources.ColorIds;
import app.resources.DrawableIds;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds only static members: the MapReader readers, the type-name table, the column-width table
 * and the predicate factories, so it is used without creating an instance.
 */
public abstract class ConfigParser {
    /**
     * Groups the JSON readers. Each one takes a JsonMap, checks every known key with containsKey,
     * and applies only the keys that are present, so a missing key leaves the object's own default
     * in place. Values are cast straight to JsonMap, JsonList or Integer where the schema expects
     * them, so a value of the wrong JSON kind fails with ClassCastException instead of being
     * skipped.
     */
    public abstract static class MapReader {

        /** Parses an attribute id: the first character selects the value kind, the rest is the hex code. */
        public static NovaValue parseId(String str) {
            // An empty string fails here with StringIndexOutOfBoundsException, because there is no
            // first character to read.
            char charAt = str.charAt(0);
            String substring = str.substring(1);
            // The rest is always read as hex through a long and then cut to 32 bits, so "u1A"
            // gives 26 and "uFFFFFFFF" gives -1. This runs before the kind is checked, so a suffix
            // that is not valid hex throws NumberFormatException even for the decimal fallback
            // below.
            int intValue = Long.valueOf(substring, 16).intValue();
            // The nested ifs and switches dispatch on one character, and case matters: uppercase
            // letters give the array kinds and lowercase the single-value kinds, except that 'B'
            // and 'b' both give BoolValue. For example, "a10" gives Addr6Value(16) and "A10" gives
            // Addr6ArrayValue(16).
            if (charAt != 'R') {
                if (charAt != 'S') {
                    if (charAt != 'U') {
                        if (charAt != 'a') {
                            if (charAt != 'b') {
                                switch (charAt) {
                                    case 'A':
                                        return new NovaValue.Addr6ArrayValue(intValue);
                                    case 'B':
                                        return new NovaValue.BoolValue(intValue);
                                    case 'M':
                                        return new NovaValue.MessageArrayValue(intValue);
                                    case 'Q':
                                        return new NovaValue.U64ArrayValue(intValue);
                                    default:
                                        switch (charAt) {
                                            case 'm':
                                                return new NovaValue.MessageValue(intValue);
                                            case 'q':
                                                return new NovaValue.U64Value(intValue);
                                            case 'r':
                                                return new NovaValue.RawValue(intValue);
                                            case 's':
                                                return new NovaValue.StringValue(intValue);
                                            case 'u':
                                                return new NovaValue.U32Value(intValue);
                                            default:
                                                // For a first character outside the known set, the
                                                // suffix is read again as decimal. "x10" therefore
                                                // gives a plain NovaValue(10), even though the hex
                                                // value 16 was already computed above and is
                                                // discarded.
                                                Integer valueOf = Integer.valueOf(substring);
                                                return new NovaValue(valueOf.intValue());
                                        }
                                }
                            }
                            // Reached only for 'b', the lowercase twin of the 'B' case in the
                            // switch, and it builds the same BoolValue kind.
                            return new NovaValue.BoolValue(intValue);
                        }
                        return new NovaValue.Addr6Value(intValue);
                    }
                    return new NovaValue.U32ArrayValue(intValue);
                }
                return new NovaValue.StringArrayValue(intValue);
            }
            return new NovaValue.RawArrayValue(intValue);
        }

        /**
         * Builds a Style from a "color" index and an "on" condition. readGroup calls it once for
         * each entry of its "colors" list.
         */
        public static Style readColor(JsonMap map) {
            Style style = new Style();
            if (map.containsKey("color")) {
                // Drops the first character (the leading mark in a value such as "#FF0000") and
                // parses the rest as hex, so "#FF0000" gives index 16711680. Integer.parseInt with
                // radix 16 rejects values above 7FFFFFFF, so an 8-digit value such as "#FFFFFFFF"
                // throws NumberFormatException here.
                style.setIndex(Integer.parseInt(map.get("color").toString().substring(1), 16));
            }
            if (map.containsKey("on")) {
                style.setState(map.get("on").toString());
            }
            return style;
        }

        /**
         * Reads one curve entry of a graph into a Chart.Annotation. The name defaults to an empty
         * string, and only the keys present are applied.
         */
        private static Chart.Annotation readCurve(JsonMap map) {
            String name = map.containsKey("name") ? map.get("name").toString() : "";
            Chart.Annotation annotation = new Chart.Annotation(name);
            if (map.containsKey("time")) {
                annotation.setTime(map.get("time").toString());
            }
            if (map.containsKey("value")) {
                annotation.setValue(map.get("value").toString());
            }
            // Only the presence of "ll" is tested. Its value is ignored, so even a false value
            // hides the annotation.
            if (map.containsKey("ll")) {
                annotation.hide();
            }
            return annotation;
        }

        /**
         * Builds a Chart, which is returned as a FormField. readField calls it both for a field
         * whose type is "graph" and for each entry of a "graphs" list.
         */
        private static FormField readGraph(JsonMap map) {
            String name = map.containsKey("name") ? map.get("name").toString() : "";
            Chart chart = new Chart(name);
            // The type name is handed to the Chart as text; no FieldType lookup happens here.
            if (map.containsKey("type")) {
                chart.setTypeByName(map.get("type").toString());
            }
            if (map.containsKey("curves")) {
                JsonList curves = (JsonList) map.get("curves");
                int size = curves.size();
                for (int i = 0; i < size; i++) {
                    chart.addAnnotation(readCurve((JsonMap) curves.get(i)));
                }
            }
            // The model is a full field description read through readField. The chart then takes
            // the model's id as its own, so a model with no "id" key leaves the chart with
            // whatever id that field had by default.
            if (map.containsKey("model")) {
                FormField model = readField((JsonMap) map.get("model"));
                chart.setModel(model);
                chart.withId(model.getId());
            }
            if (map.containsKey("on")) {
                chart.withOn(map.get("on").toString());
            }
            return chart;
        }

        /**
         * Builds a ConfigGroup from a group map. Fields, status fields, conditions, tab fields,
         * colors, icons and the predicate are all read through the other readers here. Scalar
         * settings are applied in a fixed order, and the children under "c" and "request" come
         * after the path, so the two path checks at the end see the final path.
         */
        public static ConfigGroup readGroup(JsonMap map) {
            String name = map.containsKey("name") ? map.get("name").toString() : "";
            String title = map.containsKey("title") ? map.get("title").toString() : "";
            String group = map.containsKey("group") ? map.get("group").toString() : "";
            // "prio" is cast straight to Integer for the constructor, so a string priority throws
            // ClassCastException here, before the toInt call below would convert it. Without
            // "prio" the priority is 500.
            int intValue = map.containsKey("prio") ? ((Integer) map.get("prio")).intValue() : 500;
            ConfigGroup configGroup = new ConfigGroup(group, name, title, intValue);
            // When neither name nor title is given, the group is made hidden, hide-if-empty and
            // wide all at once. Later keys can only add flags; none of the calls shown here clears
            // them.
            if (name.isEmpty() && title.isEmpty()) {
                configGroup.markHideIfEmpty();
                configGroup.markHidden();
                configGroup.markWide();
            }
            // Every numeric setting from here on goes through toInt, so a number or a numeric
            // string both work. A non-numeric string is logged and becomes 0.
            if (map.containsKey("cmd")) {
                configGroup.setMenuFlags(toInt(map.get("cmd")));
            }
            if (map.containsKey("def")) {
                configGroup.setDefault(map.get("def").toString());
            }
            // "prio" is read a second time, here through toInt, and applied with setWidth. The
            // same number therefore feeds both the constructor priority and the width.
            if (map.containsKey("prio")) {
                configGroup.setWidth(toInt(map.get("prio")));
            }
            if (map.containsKey("getcmd")) {
                configGroup.setColor(toInt(map.get("getcmd")));
            }
            if (map.containsKey("setcmd")) {
                configGroup.setHeight(toInt(map.get("setcmd")));
            }
            if (map.containsKey("maxobjs")) {
                configGroup.setMaxCount(toInt(map.get("maxobjs")));
            }
            if (map.containsKey("pollcmd")) {
                configGroup.setMaxItems(toInt(map.get("pollcmd")));
            }
            if (map.containsKey("startcmd")) {
                configGroup.setLastRow(toInt(map.get("startcmd")));
            }
            if (map.containsKey("cancelcmd")) {
                configGroup.setCancelCmd(toInt(map.get("cancelcmd")));
            }
            if (map.containsKey("getallcmd")) {
                configGroup.setColumns(toInt(map.get("getallcmd")));
            }
            if (map.containsKey("typevalue")) {
                configGroup.setNextCount(toInt(map.get("typevalue")));
            }
            if (map.containsKey("writeperm")) {
                configGroup.setWritePerm(toInt(map.get("writeperm")));
            }
            if (map.containsKey("autolimit")) {
                configGroup.setAutoLimit(toInt(map.get("autolimit")));
            }
            if (map.containsKey("autorefresh")) {
                configGroup.setAutoRefresh(toInt(map.get("autorefresh")));
            }
            if (map.containsKey("refreshfilter")) {
                configGroup.setRow(toInt(map.get("refreshfilter")));
            }
            if (map.containsKey("refetchonopen")) {
                configGroup.setSpacing(toInt(map.get("refetchonopen")));
            }
            // The boolean settings from here on are keyed on presence alone, so "ro": false still
            // calls markWide.
            if (map.containsKey("logstyle")) {
                configGroup.markLogStyle();
            }
            if (map.containsKey("ro")) {
                configGroup.markWide();
            }
            if (map.containsKey("hide")) {
                configGroup.markHidden();
            }
            if (map.containsKey("ordered")) {
                configGroup.markOrdered();
            }
            if (map.containsKey("nonpublic")) {
                configGroup.markHideIfEmpty();
            }
            if (map.containsKey("removable")) {
                configGroup.markCheckable();
            }
            if (map.containsKey("autostop")) {
                configGroup.markAutoStop();
            }
            if (map.containsKey("autoreset")) {
                configGroup.markResetOnExit();
            }
            if (map.containsKey("autostart")) {
                configGroup.markAutoStart();
            }
            if (map.containsKey("autoclose")) {
                configGroup.markAutoClose();
            }
            if (map.containsKey("nonaddable")) {
                configGroup.markNoItems();
            }
            if (map.containsKey("autoscroll")) {
                configGroup.markAutoScroll();
            }
            if (map.containsKey("refetchonchange")) {
                configGroup.markRefetchOnChange();
            }
            // String settings are converted with toString, so a number given here is stored as its
            // decimal text.
            if (map.containsKey("tab")) {
                configGroup.setTabName(map.get("tab").toString());
            }
            // The name was already passed to the constructor; it is applied once more through
            // setNameValue, but only when the key is actually present.
            if (map.containsKey("name")) {
                configGroup.setNameValue(map.get("name").toString());
            }
            if (map.containsKey("open")) {
                configGroup.setOpenText(map.get("open").toString());
            }
            // The type name goes to setTypeByName, and for "map" and "query" groups an extra
            // hidden NUMBER field for operators is added. It is added before any "c" children are
            // read, so it always comes first in the field list.
            if (map.containsKey("type")) {
                String type = map.get("type").toString();
                configGroup.setTypeByName(type);
                if (type.equals("map") || type.equals("query")) {
                    configGroup.addField(new FormField(FormField.OPERATORS.getName()).withId(NovaValue.U32_ATTR_11).setType(FieldType.NUMBER).withNonPublic());
                }
            }
            // Title and group were already used for the constructor, and when present they are set
            // again here through setters.
            if (map.containsKey("title")) {
                configGroup.setTitle(map.get("title").toString());
            }
            if (map.containsKey("group")) {
                configGroup.setGroup(map.get("group").toString());
            }
            if (map.containsKey("alias")) {
                configGroup.setAlias(map.get("alias").toString());
            }
            if (map.containsKey("typeon")) {
                configGroup.setTypeOn(map.get("typeon").toString());
            }
            if (map.containsKey("prefix")) {
                configGroup.setPrefix(map.get("prefix").toString());
            }
            if (map.containsKey("treeon")) {
                configGroup.setTreeOn(map.get("treeon").toString());
            }
            if (map.containsKey("iconon")) {
                configGroup.setIconOn(map.get("iconon").toString());
            }
            if (map.containsKey("uptime")) {
                configGroup.setUptime(map.get("uptime").toString());
            }
            // "nameval" is either a plain string, which becomes the first text of the existing
            // label owner, or a map, which is read by readPair into a new TextComposer that
            // replaces the label.
            if (map.containsKey("nameval")) {
                Object nameval = map.get("nameval");
                if (nameval instanceof String) {
                    configGroup.getLabelOwner().setFirstText((String) nameval);
                } else {
                    configGroup.setLabel(readPair((JsonMap) nameval));
                }
            }
            if (map.containsKey("inherit")) {
                configGroup.setInherit(map.get("inherit").toString());
            }
            if (map.containsKey("generic")) {
                configGroup.setGeneric(map.get("generic").toString());
            }
            if (map.containsKey("confirm")) {
                configGroup.setConfirm(map.get("confirm").toString());
            }
            if (map.containsKey("highlight")) {
                configGroup.setHighlight(map.get("highlight").toString());
            }
            if (map.containsKey("fulltitle")) {
                configGroup.setFullTitle(map.get("fulltitle").toString());
            }
            if (map.containsKey("maxobjsmsg")) {
                configGroup.setMaxObjsMsg(map.get("maxobjsmsg").toString());
            }
            if (map.containsKey("errorprefix")) {
                configGroup.setErrorPrefix(map.get("errorprefix").toString());
            }
            // Each status entry is read as a full field and added only as a status entry, not as a
            // regular field.
            if (map.containsKey("status")) {
                JsonList statusList = (JsonList) map.get("status");
                int size = statusList.size();
                for (int i = 0; i < size; i++) {
                    configGroup.addStatus(readField((JsonMap) statusList.get(i)));
                }
            }
            if (map.containsKey("pred")) {
                configGroup.setPredicate(readPredicate((JsonMap) map.get("pred")));
            }
            // Icon keys are JSON object keys, so they arrive as strings and are parsed as decimal
            // longs, then cut to int. A non-numeric key throws NumberFormatException. Each value
            // must be a Number and is mapped through iconFor.
            if (map.containsKey("icons")) {
                JsonMap icons = (JsonMap) map.get("icons");
                for (String str : (Set<String>) icons.keySet()) {
                    configGroup.putIcon(Long.valueOf(str).intValue(), iconFor(((Number) icons.get(str)).intValue()));
                }
            }
            // Path elements are cast straight to Integer here, unlike readField and readSlotDef,
            // which use toInt, so a string element throws ClassCastException. The array keeps the
            // list order, for example [24, 24].
            if (map.containsKey("path")) {
                JsonList pathList = (JsonList) map.get("path");
                int[] path = new int[pathList.size()];
                Iterator it = pathList.iterator();
                int i2 = 0;
                while (it.hasNext()) {
                    path[i2] = ((Integer) it.next()).intValue();
                    i2++;
                }
                configGroup.setPath(path);
            }
            // Child fields are sorted by their resolved type: a CONDITION becomes only a
            // condition, a TOGGLE becomes both a key and a hidden field, a BUTTON_SEP becomes a
            // hidden field, ALIAS and COLUMN_ALIAS children are dropped, and every other type
            // becomes a plain field in list order.
            if (map.containsKey("c")) {
                JsonList children = (JsonList) map.get("c");
                int size2 = children.size();
                for (int i3 = 0; i3 < size2; i3++) {
                    FormField field = readField((JsonMap) children.get(i3));
                    if (field.getType2() == FieldType.CONDITION) {
                        configGroup.addCondition(field);
                    } else if (field.getType2() == FieldType.TOGGLE) {
                        field.withNonPublic();
                        configGroup.addKey(field);
                        configGroup.addField(field);
                    } else if (field.getType2() == FieldType.BUTTON_SEP) {
                        field.withNonPublic();
                        configGroup.addField(field);
                    } else if (!field.getType2().isAlias()) {
                        configGroup.addField(field);
                    }
                }
            }
            if (map.containsKey("colors")) {
                JsonList colors = (JsonList) map.get("colors");
                int size3 = colors.size();
                for (int i4 = 0; i4 < size3; i4++) {
                    configGroup.addColor(readColor((JsonMap) colors.get(i4)));
                }
            }
            // Every request entry becomes a tab field. A CONDITION entry is also registered as a
            // condition, and it goes into the conditions list before it goes into the tab fields.
            if (map.containsKey("request")) {
                JsonList requests = (JsonList) map.get("request");
                int size4 = requests.size();
                for (int i5 = 0; i5 < size4; i5++) {
                    FormField field = readField((JsonMap) requests.get(i5));
                    if (field.getType2() == FieldType.CONDITION) {
                        configGroup.addCondition(field);
                        configGroup.addTabField(field);
                    } else {
                        configGroup.addTabField(field);
                    }
                }
            }
            // These two checks depend on the path read above and on the group kind set through
            // "type", so they must stay after both. An item group with path exactly {24, 24} gets
            // the first label text "Latest Version", which overrides any "nameval" string set
            // earlier.
            if (configGroup.isItem() && Arrays.equals(configGroup.getPath(), new int[]{24, 24})) {
                configGroup.getLabelOwner().setFirstText("Latest Version");
            }
            // A map group with path exactly {85, 9} gets color 16646157. Because this runs last,
            // it overrides any "getcmd" value that set the color earlier.
            if (configGroup.isMap() && Arrays.equals(configGroup.getPath(), new int[]{85, 9})) {
                configGroup.setColor(16646157);
            }
            return configGroup;
        }

        /**
         * Builds a TextComposer tree. Each side, "first" or "second", is either literal text or
         * another pair map read recursively, so nesting depth follows the JSON. A side that is
         * missing is left unset.
         */
        private static TextComposer readPair(JsonMap map) {
            TextComposer textComposer = new TextComposer();
            if (map.containsKey("type")) {
                textComposer.setType(map.get("type").toString());
            }
            if (map.containsKey("sep")) {
                textComposer.setSeparator(map.get("sep").toString());
            }
            // A non-string value is cast to JsonMap, so a number given for "first" or "second"
            // throws ClassCastException.
            if (map.containsKey("first")) {
                Object first = map.get("first");
                if (first instanceof String) {
                    textComposer.setFirstText((String) first);
                } else {
                    textComposer.setFirst(readPair((JsonMap) first));
                }
            }
            if (map.containsKey("second")) {
                Object second = map.get("second");
                if (second instanceof String) {
                    textComposer.setSecondText((String) second);
                } else {
                    textComposer.setSecond(readPair((JsonMap) second));
                }
            }
            return textComposer;
        }

        /**
         * Builds one pane of a field. str is the parent field's selon value, and it ties the
         * pane's predicate and every pane child to that selector.
         */
        private static FormField readPane(JsonMap map, String str) {
            FormField formField = new FormField("");
            // Both key checks are made up front. The "vals" branch builds the predicate, and "on"
            // is applied only after the predicate is set.
            boolean containsKey = map.containsKey("vals");
            boolean containsKey2 = map.containsKey("on");
            if (containsKey) {
                JsonList valList = (JsonList) map.get("vals");
                int[] vals = new int[valList.size()];
                int i = 0;
                Iterator it = valList.iterator();
                while (it.hasNext()) {
                    vals[i] = toInt(it.next());
                    i++;
                }
                formField.withVals(vals);
                // The predicate is built from the stored vals, then bound to the selector field.
                // For example, vals [2, 5] give an or node with int children 2 and 5, and [7]
                // gives a numbers predicate holding 7.
                Predicate predicate = ConfigParser.bitsExpr(formField.getVals());
                predicate.onField(str);
                formField.setPredicate(predicate);
            } else {
                // Without "vals" the pane gets a numbers predicate holding just 1, the same result
                // bitsExpr gives for an empty array.
                formField.setPredicate(ConfigParser.numberArrayExpr(1));
            }
            if (containsKey2) {
                formField.withOn(map.get("on").toString());
            }
            // Each pane child is read as a full field, then given the pane's selector and the same
            // vals, so the child is tied to the same selection as the pane.
            if (map.containsKey("c")) {
                JsonList children = (JsonList) map.get("c");
                int size = children.size();
                for (int i2 = 0; i2 < size; i2++) {
                    FormField child = readField((JsonMap) children.get(i2));
                    child.withSelon(str);
                    child.withVals(formField.getVals());
                    formField.addChild(child);
                }
            }
            return formField;
        }

        /**
         * Builds one FormField. First the type presets fix the name, id and visibility of special
         * types. Then the scalar, flag and string keys are applied, and children are read, which
         * may force read-only. Predicate, icon, ids, colors, panes, value set, graphs and url
         * follow. Because ids are applied after the presets, an explicit "id" replaces a preset
         * id.
         */
        public static FormField readField(JsonMap map) {
            String name = map.containsKey("name") ? map.get("name").toString() : "";
            FormField formField = new FormField(name);
            String type = "";
            // type stays an empty string when the key is missing; the later check for "flag"
            // relies on this to read children normally.
            if (map.containsKey("type")) {
                type = map.get("type").toString();
                formField.setTypeByName(type);
                // The special types below force a fixed name, a fixed attribute id and non-public
                // visibility whatever the map says for "name", though a later "id" key still
                // replaces the id.
                if (type.equals("comment")) {
                    formField.withName("comment");
                    formField.withId(NovaValue.STRING_ATTR_3);
                    formField.withNonPublic();
                } else if (type.equals("enable")) {
                    formField.withName("enable");
                    formField.withId(NovaValue.BOOL_ATTR_4);
                    formField.withNonPublic();
                    // For the enable type, the presence of any "id" key also marks the field
                    // inverted. The id value itself is applied later through parseId.
                    if (map.containsKey("id")) {
                        formField.withInv();
                    }
                } else if (type.equals("dynamic")) {
                    formField.withName("dynamic");
                    formField.withId(NovaValue.BOOL_ATTR_2);
                    formField.withNonPublic();
                } else if (type.equals("about")) {
                    formField.withName("about");
                    formField.withId(NovaValue.STRINGARRAY_ATTR_2);
                    formField.withNonPublic();
                } else if (type.equals("preset")) {
                    formField.withName("preset");
                    formField.withId(NovaValue.BOOL_ATTR_6);
                    formField.withNonPublic();
                } else if (type.equals("invalid")) {
                    formField.withName("invalid");
                    formField.withId(NovaValue.BOOL_ATTR_3);
                    formField.withNonPublic();
                } else if (type.equals("flag")) {
                    formField.withNonPublic();
                    formField.withRo();
                } else if (type.equals("numflag")) {
                    formField.withNonPublic();
                    formField.withRo();
                    ValueSet valueSet = new ValueSet();
                    String str = "numflag0";
                    Object flags = map.get("c");
                    String joined = "";
                    // Map layout: each key is a number given as a string and converted with toInt.
                    // For example {"3": ["a", "b"]} stores "a;b" under 3. joined is reset after
                    // every key, so texts never run into each other.
                    if (flags instanceof JsonMap) {
                        Log.w(str, "CType A");
                        JsonMap flagMap = (JsonMap) flags;
                        for (String key : (Set<String>) flagMap.keySet()) {
                            int property = toInt(key);
                            Iterator it = ((JsonList) flagMap.get(key)).iterator();
                            while (it.hasNext()) {
                                joined = joined + it.next().toString() + ";";
                            }
                            // Only a non-empty text has its last character cut, so an empty inner
                            // list stores "".
                            if (joined.length() > 0) {
                                joined = joined.substring(0, joined.length() - 1);
                            }
                            valueSet.putValue(property, joined);
                            joined = "";
                        }
                    } else {
                        Log.w("numflag0", "CType B");
                        // List layout: the position in the outer list becomes the value number.
                        // For example [["x"], ["y", "z"]] stores "x" under 0 and "y;z" under 1.
                        JsonList flagList = (JsonList) flags;
                        // The outer iterator is never advanced; the index bound ends the loop.
                        Iterator it2 = flagList.iterator();
                        int i = 0;
                        while (it2.hasNext() && i < flagList.size()) {
                            // Each entry must itself be a list; a plain string entry throws
                            // ClassCastException.
                            JsonList entry = (JsonList) flagList.get(i);
                            int next = i + 1;
                            String text = joined;
                            Iterator it3 = entry.iterator();
                            while (it3.hasNext()) {
                                text = text + it3.next().toString() + ";";
                            }
                            if (text.length() > 0) {
                                text = text.substring(0, text.length() - 1);
                            }
                            valueSet.putValue(i, text);
                            i = next;
                        }
                    }
                    // The finished ValueSet becomes the field's value node. A later "values" key
                    // would replace it.
                    formField.setValueNode(valueSet);
                } else if (type.equals("contextmenu")) {
                    formField.withNonPublic();
                } else if (type.equals("graph")) {
                    return readGraph(map);
                } else {
                    if (type.equals("objtype")) {
                        formField.withRo();
                    } else if (type.equals("numbertable")) {
                        formField.withRo();
                    } else if (type.equals("label")) {
                        formField.withRo();
                        formField.withNonPublic();
                    } else if (type.equals("networkmap") && name.isEmpty()) {
                        formField.withName("Network Map");
                    } else if (type.contains("changerate")) {
                        formField.withRo();
                    } else if (type.equals("numbar")) {
                        formField.withRo();
                    }
                }
            }
            // The numeric settings from here on go through toInt, so 5, 5.9 and "5" all give 5.
            if (map.containsKey("cmd")) {
                formField.withCmd(toInt(map.get("cmd")));
            }
            if (map.containsKey("def")) {
                // A BOOL field's default becomes TRUE whenever "def" is present, even if its value
                // is false. Other types keep the raw JSON value, not a converted one.
                if (formField.getType2() == FieldType.BOOL) {
                    formField.setDef(Boolean.TRUE);
                } else {
                    formField.setDef(map.get("def"));
                }
            }
            // deflow and defhigh are stored as raw JSON objects, with no conversion.
            if (map.containsKey("deflow")) {
                formField.setDefLow(map.get("deflow"));
            }
            if (map.containsKey("defhigh")) {
                formField.setDefHigh(map.get("defhigh"));
            }
            if (map.containsKey("min")) {
                formField.withMin(toInt(map.get("min")));
            }
            if (map.containsKey("max")) {
                formField.withMax(toInt(map.get("max")));
            }
            if (map.containsKey("val")) {
                formField.withVal(map.get("val").toString());
            }
            if (map.containsKey("cols")) {
                formField.withCols(toInt(map.get("cols")));
            }
            if (map.containsKey("lines")) {
                formField.withLines(toInt(map.get("lines")));
            }
            if (map.containsKey("width")) {
                formField.withWidth(toInt(map.get("width")));
            }
            if (map.containsKey("scale")) {
                formField.withScale(toInt(map.get("scale")));
            }
            if (map.containsKey("radix")) {
                formField.withRadix(toInt(map.get("radix")));
            }
            if (map.containsKey("optval")) {
                formField.withOptVal(toInt(map.get("optval")));
            }
            if (map.containsKey("deflen")) {
                formField.withDefLen(toInt(map.get("deflen")));
            }
            if (map.containsKey("defmask")) {
                formField.withDefMask(toInt(map.get("defmask")));
            }
            if (map.containsKey("columns")) {
                formField.withColumns(toInt(map.get("columns")));
            }
            if (map.containsKey("priority")) {
                formField.withPriority(toInt(map.get("priority")));
            }
            if (map.containsKey("autorefresh")) {
                formField.withAutoRefresh(toInt(map.get("autorefresh")));
            }
            // The values for allow, src and dst are kept as text. src and dst go into the field's
            // own key store under their JSON names.
            if (map.containsKey("allow")) {
                formField.withAllow(map.get("allow").toString());
            }
            if (map.containsKey("src")) {
                formField.put("src", map.get("src").toString());
            }
            if (map.containsKey("dst")) {
                formField.put("dst", map.get("dst").toString());
            }
            // Each link entry becomes a FieldMapping. src, dst and conv default to empty strings,
            // and the optional aid, id and mid strings are turned into NovaValue specs for the
            // source, destination and conversion. The mappings are added as listeners in list
            // order.
            if (map.containsKey("link")) {
                JsonList links = (JsonList) map.get("link");
                int size = links.size();
                for (int i3 = 0; i3 < size; i3++) {
                    JsonMap link = (JsonMap) links.get(i3);
                    String src = link.containsKey("src") ? link.get("src").toString() : "";
                    String dst = link.containsKey("dst") ? link.get("dst").toString() : "";
                    String conv = link.containsKey("conv") ? link.get("conv").toString() : "";
                    FieldMapping fieldMapping = new FieldMapping(src, dst, conv);
                    if (link.containsKey("aid")) {
                        fieldMapping.setSrcSpec(new NovaValue(link.get("aid").toString()));
                    }
                    if (link.containsKey("id")) {
                        fieldMapping.setDstSpec(new NovaValue(link.get("id").toString()));
                    }
                    if (link.containsKey("mid")) {
                        fieldMapping.setConvSpec(new NovaValue(link.get("mid").toString()));
                    }
                    formField.addListener(fieldMapping);
                }
            }
            // Unlike readGroup, path elements go through toInt here, so numeric strings are
            // accepted and anything else becomes 0.
            if (map.containsKey("path")) {
                JsonList pathList = (JsonList) map.get("path");
                int[] path = new int[pathList.size()];
                Iterator it4 = pathList.iterator();
                int i4 = 0;
                while (it4.hasNext()) {
                    path[i4] = toInt(it4.next());
                    i4++;
                }
                formField.withPath(path);
            }
            // The flags from here on are keyed on presence only. Any value, even false, sets the
            // flag, and no flag can be cleared through the map.
            if (map.containsKey("ro")) {
                formField.withRo();
            }
            if (map.containsKey("opt")) {
                formField.withOpt();
            }
            if (map.containsKey("inv")) {
                formField.withInv();
            }
            if (map.containsKey("hold")) {
                formField.withHold();
            }
            if (map.containsKey("hide")) {
                formField.withHide();
            }
            if (map.containsKey("band")) {
                formField.withBand();
            }
            if (map.containsKey("radio")) {
                formField.withRadio();
            }
            if (map.containsKey("range")) {
                formField.withRange();
            }
            if (map.containsKey("iplist")) {
                formField.withIpList();
            }
            if (map.containsKey("makero")) {
                formField.withMakeRo();
            }
            if (map.containsKey("sorted")) {
                formField.withSorted();
            }
            if (map.containsKey("single")) {
                formField.withSingle();
            }
            if (map.containsKey("global")) {
                formField.withGlobal();
            }
            if (map.containsKey("combine")) {
                formField.withCombine();
            }
            if (map.containsKey("compact")) {
                formField.withCompact();
            }
            if (map.containsKey("override")) {
                formField.withOverride();
            }
            if (map.containsKey("relative")) {
                formField.withRelative();
            }
            if (map.containsKey("separate")) {
                formField.withSeparate();
            }
            if (map.containsKey("randomdef")) {
                formField.withRandomDef();
            }
            if (map.containsKey("nonpublic")) {
                formField.withNonPublic();
            }
            if (map.containsKey("autostart")) {
                formField.withAutoStart();
            }
            if (map.containsKey("nonglobal")) {
                formField.withNonGlobal();
            }
            if (map.containsKey("oncommited")) {
                formField.withOnCommited();
            }
            if (map.containsKey("hardfilter")) {
                formField.withHardFilter();
            }
            if (map.containsKey("resolvaddr")) {
                formField.withResolvAddr();
            }
            if (map.containsKey("hostnonzero")) {
                formField.withHostNonZero();
            }
            if (map.containsKey("zeroinvalid")) {
                formField.withZeroInvalid();
            }
            if (map.containsKey("hideonempty")) {
                formField.withHideOnEmpty();
            }
            if (map.containsKey("sortbyvalue")) {
                formField.withSortByValue();
            }
            if (map.containsKey("globalbutton")) {
                formField.withGlobalButton();
            }
            if (map.containsKey("withouttitle")) {
                formField.withoutTitle();
            }
            if (map.containsKey("qr")) {
                formField.withQr();
            }
            if (map.containsKey("hidedynamicly")) {
                formField.withHideDynamicly();
            }
            if (map.containsKey("strict")) {
                formField.withStrict();
            }
            if (map.containsKey("allowipv4")) {
                formField.withAllowIpv4();
            }
            // These string settings are stored as their toString text, so numbers arrive as
            // decimal text.
            if (map.containsKey("ok")) {
                formField.withOk(map.get("ok").toString());
            }
            if (map.containsKey("on")) {
                formField.withOn(map.get("on").toString());
            }
            if (map.containsKey("oron")) {
                formField.withOron(map.get("oron").toString());
            }
            if (map.containsKey("tab")) {
                formField.withTab(map.get("tab").toString());
            }
            if (map.containsKey("sep")) {
                formField.withSep(map.get("sep").toString());
            }
            if (map.containsKey("hint")) {
                formField.withHint(map.get("hint").toString());
            }
            if (map.containsKey("open")) {
                formField.withOpen(map.get("open").toString());
            }
            if (map.containsKey("value")) {
                formField.withValue(map.get("value").toString());
            }
            if (map.containsKey("group")) {
                formField.withGroup(map.get("group").toString());
            }
            if (map.containsKey("title")) {
                formField.withTitle(map.get("title").toString());
            }
            // selon has to be set before "panes" is read further down, because each pane takes the
            // selector through getSelon.
            if (map.containsKey("selon")) {
                formField.withSelon(map.get("selon").toString());
            }
            if (map.containsKey("confirm")) {
                formField.withConfirm(map.get("confirm").toString());
            }
            if (map.containsKey("prefix")) {
                formField.withPrefix(map.get("prefix").toString());
            }
            if (map.containsKey("postfix")) {
                formField.withPostfix(map.get("postfix").toString());
            }
            if (map.containsKey("filteron")) {
                formField.withFilterOn(map.get("filteron").toString());
            }
            if (map.containsKey("errorprefix")) {
                formField.withErrorPrefix(map.get("errorprefix").toString());
            }
            // modes and keys keep list order, and each element is converted with toString.
            if (map.containsKey("modes")) {
                JsonList modeList = (JsonList) map.get("modes");
                String[] modes = new String[modeList.size()];
                Iterator it5 = modeList.iterator();
                int i5 = 0;
                while (it5.hasNext()) {
                    modes[i5] = it5.next().toString();
                    i5++;
                }
                formField.setModes(modes);
            }
            if (map.containsKey("keys")) {
                JsonList keyList = (JsonList) map.get("keys");
                String[] keys = new String[keyList.size()];
                Iterator it6 = keyList.iterator();
                int i6 = 0;
                while (it6.hasNext()) {
                    keys[i6] = it6.next().toString();
                    i6++;
                }
                formField.setKeys(keys);
            }
            boolean allReadOnly;
            // allReadOnly decides whether this field is made read-only from its children. With no
            // "c" it is false. For a type containing "flag" it is true without reading "c".
            // Otherwise it starts true and is cut to false by the first child that is not a
            // read-only alias, so an empty "c" list also gives true.
            if (map.containsKey("c")) {
                if (!type.contains("flag")) {
                    JsonList children = (JsonList) map.get("c");
                    allReadOnly = true;
                    Iterator it7 = children.iterator();
                    while (it7.hasNext()) {
                        FormField child = readField((JsonMap) it7.next());
                        type.equals(FieldType.UNION);
                        if (!child.getType2().isAlias()) {
                            formField.addChild(child);
                        }
                        // This runs for every child, including the alias children that were not
                        // attached, so alias children still take part in the read-only result.
                        allReadOnly &= child.isReadOnlyAlias();
                    }
                } else {
                    allReadOnly = true;
                }
            } else {
                allReadOnly = false;
            }
            // withRo only adds the read-only mark. A field already made read-only by its type or
            // by "ro" stays read-only whatever the children say.
            if (allReadOnly) {
                formField.withRo();
            }
            // A "pred" here replaces any predicate set earlier on this field.
            if (map.containsKey("pred")) {
                formField.setPredicate(readPredicate((JsonMap) map.get("pred")));
            }
            if (map.containsKey("icon")) {
                formField.withIcon(iconFor(toInt(map.get("icon"))));
            }
            // Ids are parsed after the type presets, so an "id" here replaces a preset id such as
            // the comment or enable id.
            if (map.containsKey("id")) {
                formField.withId(parseId(map.get("id").toString()));
            }
            // "id2" and "oid" both set the same value through withOid. When both are present,
            // "oid" wins because it is applied last.
            if (map.containsKey("id2")) {
                formField.withOid(parseId(map.get("id2").toString()));
            }
            if (map.containsKey("oid")) {
                formField.withOid(parseId(map.get("oid").toString()));
            }
            if (map.containsKey("optid")) {
                formField.withOptId(parseId(map.get("optid").toString()));
            }
            if (map.containsKey("portid")) {
                formField.withPortId(parseId(map.get("portid").toString()));
            }
            if (map.containsKey("maskid")) {
                formField.withMaskId(parseId(map.get("maskid").toString()));
            }
            // "highid" and "idhigh" are two names for the same setting, and "idhigh" wins when
            // both are given.
            if (map.containsKey("highid")) {
                formField.withHighId(parseId(map.get("highid").toString()));
            }
            if (map.containsKey("idhigh")) {
                formField.withHighId(parseId(map.get("idhigh").toString()));
            }
            // The offset must be a JSON integer: the cast to Integer throws ClassCastException for
            // any other kind, and the Integer object itself is stored under "offset".
            if (map.containsKey("offset")) {
                Integer num = (Integer) map.get("offset");
                num.intValue();
                formField.put("offset", num);
            }
            // Each color entry becomes a Style with a color text (default "#FFFFFF"), a caption
            // (default "") and a level stored as its timestamp (default 0). The list is stored on
            // the field under "colors" in the same order.
            if (map.containsKey("colors")) {
                JsonList colorList = (JsonList) map.get("colors");
                int size3 = colorList.size();
                ArrayList arrayList = new ArrayList();
                int i7 = 0;
                while (i7 < size3) {
                    JsonMap colorMap = (JsonMap) colorList.get(i7);
                    String color = colorMap.containsKey("color") ? colorMap.get("color").toString() : "#FFFFFF";
                    String label = colorMap.containsKey("label") ? colorMap.get("label").toString() : "";
                    Long level = 0L;
                    if (colorMap.containsKey("level")) {
                        // The level is parsed from its text with Long.parseLong, so fractional or
                        // non-numeric text throws NumberFormatException.
                        level = Long.parseLong(colorMap.get("level").toString());
                    }
                    Style style = new Style();
                    style.setColor(color);
                    style.setCaption(label);
                    style.setTimestamp(level);
                    arrayList.add(style);
                    i7++;
                }
                formField.put("colors", arrayList);
            }
            // Each pane is read with this field's selon value. A field without "selon" passes
            // whatever getSelon returns by default.
            if (map.containsKey("panes")) {
                JsonList panes = (JsonList) map.get("panes");
                int size4 = panes.size();
                for (int i8 = 0; i8 < size4; i8++) {
                    formField.addChild(readPane((JsonMap) panes.get(i8), formField.getSelon()));
                }
            }
            // "values" is read as a full slot definition and replaces any numflag value node set
            // earlier.
            if (map.containsKey("values")) {
                formField.setValueNode(readSlotDef((JsonMap) map.get("values")));
            }
            if (map.containsKey("graphs")) {
                JsonList graphs = (JsonList) map.get("graphs");
                int size5 = graphs.size();
                for (int i9 = 0; i9 < size5; i9++) {
                    formField.addChild(readGraph((JsonMap) graphs.get(i9)));
                }
            }
            // Only the presence of "url" is recorded, as Boolean.TRUE under "url"; the value is
            // not kept.
            if (map.containsKey("url")) {
                formField.put("url", Boolean.TRUE);
            }
            return formField;
        }

        /**
         * Builds a MenuGroup section. Every entry of "c" is read through readGroup and added as an
         * item in list order, so a section holds groups, and the groups hold the fields.
         */
        public static MenuGroup readSection(JsonMap map) {
            String group = map.containsKey("group") ? map.get("group").toString() : "";
            String name = map.containsKey("name") ? map.get("name").toString() : "";
            String title = map.containsKey("title") ? map.get("title").toString() : "";
            // As in readGroup, "prio" must be a JSON integer, since it is cast straight to
            // Integer, and it defaults to 500.
            int intValue = map.containsKey("prio") ? ((Integer) map.get("prio")).intValue() : 500;
            MenuGroup menuGroup = new MenuGroup(group, name, title, intValue);
            if (map.containsKey("pred")) {
                menuGroup.withPredicate(readPredicate((JsonMap) map.get("pred")));
            }
            // The presence of "nonpublic" alone hides the section.
            if (map.containsKey("nonpublic")) {
                menuGroup.hide();
            }
            // Icon numbers are cast to Integer and then unboxed for iconFor, so a non-integer
            // value throws ClassCastException.
            if (map.containsKey("icon")) {
                menuGroup.setIcon(iconFor((Integer) map.get("icon")));
            }
            if (map.containsKey("groupIcon")) {
                menuGroup.setGroupIcon(iconFor((Integer) map.get("groupIcon")));
            }
            if (map.containsKey("c")) {
                JsonList children = (JsonList) map.get("c");
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    menuGroup.addItem(readGroup((JsonMap) children.get(i)));
                }
            }
            return menuGroup;
        }

        /**
         * Builds a ValueSet tree. "values" can nest a parent and "c" can nest children, both read
         * recursively, and "filters" and "params" add options and entries in list order.
         */
        public static ValueSet readSlotDef(JsonMap map) {
            ValueSet valueSet = new ValueSet();
            if (map.containsKey("type")) {
                valueSet.setTypeName(map.get("type").toString());
            }
            // "defid" is stored as the set's priority, converted with toInt.
            if (map.containsKey("defid")) {
                valueSet.setPriority(toInt(map.get("defid")));
            }
            if (map.containsKey("defname")) {
                valueSet.setDefaultName(map.get("defname").toString());
            }
            if (map.containsKey("slot")) {
                valueSet.setSlot(map.get("slot").toString());
            }
            if (map.containsKey("master")) {
                valueSet.setMaster(map.get("master").toString());
            }
            if (map.containsKey("pred")) {
                valueSet.setPredicate(readPredicate((JsonMap) map.get("pred")));
            }
            if (map.containsKey("filters")) {
                JsonList filters = (JsonList) map.get("filters");
                int size = filters.size();
                for (int i = 0; i < size; i++) {
                    JsonMap filter = (JsonMap) filters.get(i);
                    ValueSet.ValueSetOptions valueSetOptions = new ValueSet.ValueSetOptions();
                    if (filter.containsKey("id")) {
                        valueSetOptions.setPriority(toInt(filter.get("id")));
                    }
                    if (filter.containsKey("pred")) {
                        valueSetOptions.setPredicate(readPredicate((JsonMap) filter.get("pred")));
                    }
                    valueSet.addFilter(valueSetOptions);
                }
            }
            if (map.containsKey("path")) {
                JsonList pathList = (JsonList) map.get("path");
                int[] path = new int[pathList.size()];
                Iterator it = pathList.iterator();
                int i2 = 0;
                while (it.hasNext()) {
                    path[i2] = toInt(it.next());
                    i2++;
                }
                valueSet.setPath(path);
            }
            // "map" has two layouts. A list marks the set read-only and numbers its texts from 0,
            // so ["off", "on"] gives 0→"off" and 1→"on". An object uses its keys, converted with
            // toInt, as the numbers, so {"4": "x"} gives 4→"x".
            if (map.containsKey("map")) {
                Object mapping = map.get("map");
                if (mapping instanceof JsonList) {
                    JsonList mappingList = (JsonList) mapping;
                    Iterator it2 = mappingList.iterator();
                    valueSet.setReadOnly();
                    int i3 = 0;
                    while (it2.hasNext()) {
                        valueSet.putValue(i3, it2.next().toString());
                        i3++;
                    }
                } else {
                    // Object keys always arrive as strings, so toInt parses them. A non-numeric
                    // key is logged and stored under 0, which can overwrite another entry.
                    JsonMap mappingMap = (JsonMap) mapping;
                    for (String str : (Set<String>) mappingMap.keySet()) {
                        String value = mappingMap.get(str).toString();
                        valueSet.putValue(toInt(str), value);
                    }
                }
            }
            // A string value is kept as a values key. Any other value must be a map and is read
            // recursively as the parent set.
            if (map.containsKey("values")) {
                Object values = map.get("values");
                if (values instanceof String) {
                    valueSet.setValuesKey(values.toString());
                } else {
                    valueSet.setParent(readSlotDef((JsonMap) map.get("values")));
                }
            }
            if (map.containsKey("c")) {
                JsonList children = (JsonList) map.get("c");
                int size2 = children.size();
                for (int i4 = 0; i4 < size2; i4++) {
                    valueSet.addChild(readSlotDef((JsonMap) children.get(i4)));
                }
            }
            if (map.containsKey("names")) {
                valueSet.setNames(map.get("names").toString());
            }
            // Both id attributes go through parseId, so they use the same kind-letter and hex
            // format as field ids.
            if (map.containsKey("bvaluesid")) {
                valueSet.putAttribute("bvaluesid", parseId(map.get("bvaluesid").toString()));
            }
            if (map.containsKey("valuesid")) {
                valueSet.putAttribute("valuesid", parseId(map.get("valuesid").toString()));
            }
            if (map.containsKey("cmd")) {
                valueSet.putAttribute("cmd", toInt(map.get("cmd")));
            }
            // Each param becomes an entry pairing an attribute id with a name. Without "id" the
            // entry keeps NovaValue.invalidValue(), and without "name" it gets an empty name.
            if (map.containsKey("params")) {
                JsonList params = (JsonList) map.get("params");
                int size3 = params.size();
                for (int i5 = 0; i5 < size3; i5++) {
                    JsonMap param = (JsonMap) params.get(i5);
                    NovaValue invalidValue = NovaValue.invalidValue();
                    String name = param.containsKey("name") ? param.get("name").toString() : "";
                    if (param.containsKey("id")) {
                        invalidValue = parseId(param.get("id").toString());
                    }
                    valueSet.addEntry(invalidValue, name);
                }
            }
            return valueSet;
        }

        /**
         * Converts a JSON scalar to int without throwing for a non-numeric string: such a string
         * is logged and yields 0.
         */
        public static int toInt(Object obj) {
            int i = 0;
            // A Number is cut by intValue, so 3.9 gives 3 and a long 4294967297 gives 1.
            if (obj instanceof Number) {
                return ((Number) obj).intValue();
            } else if (obj instanceof String) {
                String str = (String) obj;
                // A string counts only if AddressUtils.isNumeric accepts it. It is then parsed as
                // a decimal long and cut to int, so "42" gives 42.
                if (AddressUtils.isNumeric(str)) {
                    i = Long.valueOf(str).intValue();
                } else {
                    Log.e("CON JG INIT", "Invalid val: " + obj);
                }
                return i;
            } else {
                return 0;
            }
        }

        /**
         * Maps an icon number to a drawable and color pair. Each call builds a new ColorTheme.
         * Every number not listed in the cases falls to the same default pair as 0; these are 35
         * to 37, 41, 46 to 63, 111 to 115, numbers above 116 and negative numbers.
         */
        private static ColorTheme iconFor(int i) {
            ColorTheme colorTheme;
            // 116 is the only number handled outside the switch.
            if (i != 116) {
                // Cases 1 to 45 share this one color and differ only in the drawable. Cases 64 and
                // up each name their own color.
                int i2 = ColorIds.colorExtP;
                switch (i) {
                    // Case 0 returns the same pair as the final default.
                    case 0:
                        return new ColorTheme(DrawableIds.ic_b, ColorIds.colorExtO);
                    case 1:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_t, i2);
                        break;
                    case 2:
                        colorTheme = new ColorTheme(DrawableIds.ic_g_0, i2);
                        break;
                    case 3:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 4:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 5:
                        colorTheme = new ColorTheme(DrawableIds.ic_m_0, i2);
                        break;
                    case 6:
                        colorTheme = new ColorTheme(DrawableIds.ic_p_0, i2);
                        break;
                    case 7:
                        colorTheme = new ColorTheme(DrawableIds.ic_q_0, i2);
                        break;
                    case 8:
                        colorTheme = new ColorTheme(DrawableIds.ic_w_0, i2);
                        break;
                    case 9:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 10:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_y, i2);
                        break;
                    case 11:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_x_0, i2);
                        break;
                    case 12:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_h, i2);
                        break;
                    case 13:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_a_0, i2);
                        break;
                    case 14:
                        colorTheme = new ColorTheme(DrawableIds.ic_l_1, i2);
                        break;
                    case 15:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_b_0, i2);
                        break;
                    case 16:
                        colorTheme = new ColorTheme(DrawableIds.ic_a_1, i2);
                        break;
                    case 17:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_l_0, i2);
                        break;
                    case 18:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_m_0, i2);
                        break;
                    case 19:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_n_0, i2);
                        break;
                    case 20:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_o_0, i2);
                        break;
                    case 21:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 22:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_w_0, i2);
                        break;
                    case 23:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 24:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_y_0, i2);
                        break;
                    case 25:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_z_0, i2);
                        break;
                    case 26:
                        colorTheme = new ColorTheme(DrawableIds.ic_d_1, i2);
                        break;
                    case 27:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 28:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 29:
                        colorTheme = new ColorTheme(DrawableIds.ic_t_1, i2);
                        break;
                    case 30:
                        colorTheme = new ColorTheme(DrawableIds.ic_s_0, i2);
                        break;
                    case 31:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 32:
                        colorTheme = new ColorTheme(DrawableIds.ic_b, i2);
                        break;
                    case 33:
                        colorTheme = new ColorTheme(DrawableIds.ic_up_g_0, i2);
                        break;
                    case 34:
                        colorTheme = new ColorTheme(DrawableIds.ic_a_0, i2);
                        break;
                    // The nested switches cover the ranges that the outer switch cannot: 38 to 40
                    // here, then 42 to 45, then 64 to 110.
                    default:
                        switch (i) {
                            case 38:
                                colorTheme = new ColorTheme(DrawableIds.ic_h_1, i2);
                                break;
                            case 39:
                                colorTheme = new ColorTheme(DrawableIds.ic_r_1, i2);
                                break;
                            case 40:
                                colorTheme = new ColorTheme(DrawableIds.ic_u_1, i2);
                                break;
                            default:
                                switch (i) {
                                    case 42:
                                        colorTheme = new ColorTheme(DrawableIds.ic_m_1, i2);
                                        break;
                                    case 43:
                                        colorTheme = new ColorTheme(DrawableIds.ic_up_z, i2);
                                        break;
                                    case 44:
                                        colorTheme = new ColorTheme(DrawableIds.ic_n_0, i2);
                                        break;
                                    case 45:
                                        colorTheme = new ColorTheme(DrawableIds.ic_up_f_0, i2);
                                        break;
                                    default:
                                        switch (i) {
                                            case 64:
                                                colorTheme = new ColorTheme(DrawableIds.ic_l_0, ColorIds.colorC);
                                                break;
                                            case 65:
                                                colorTheme = new ColorTheme(DrawableIds.ic_f_1, ColorIds.colorP);
                                                break;
                                            case 66:
                                                colorTheme = new ColorTheme(DrawableIds.ic_i_1, ColorIds.colorN);
                                                break;
                                            case 67:
                                                colorTheme = new ColorTheme(DrawableIds.ic_g_1, ColorIds.colorExtG);
                                                break;
                                            case 68:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_v_0, ColorIds.colorM);
                                                break;
                                            case 69:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_v_0, ColorIds.colorC);
                                                break;
                                            case 70:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_i_0, ColorIds.colorM);
                                                break;
                                            case 71:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_d_0, ColorIds.colorG);
                                                break;
                                            case 72:
                                                colorTheme = new ColorTheme(DrawableIds.ic_o_0, ColorIds.colorExtC);
                                                break;
                                            case 73:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_s, ColorIds.colorJ);
                                                break;
                                            case 74:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_t_1, ColorIds.colorExtG);
                                                break;
                                            case 75:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_k_0, ColorIds.colorN);
                                                break;
                                            case 76:
                                                colorTheme = new ColorTheme(DrawableIds.ic_o_0, ColorIds.colorN);
                                                break;
                                            case 77:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_l_1, ColorIds.colorExtC);
                                                break;
                                            case 78:
                                                colorTheme = new ColorTheme(DrawableIds.ic_f_0, ColorIds.colorF);
                                                break;
                                            case 79:
                                                colorTheme = new ColorTheme(DrawableIds.ic_e_0, ColorIds.colorD);
                                                break;
                                            case 80:
                                                colorTheme = new ColorTheme(DrawableIds.ic_h_0, ColorIds.colorB);
                                                break;
                                            case 81:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_w, ColorIds.colorM);
                                                break;
                                            case 82:
                                                colorTheme = new ColorTheme(DrawableIds.ic_k_1, ColorIds.colorE);
                                                break;
                                            case 83:
                                                colorTheme = new ColorTheme(DrawableIds.ic_c_0, ColorIds.colorExtG);
                                                break;
                                            case 84:
                                                colorTheme = new ColorTheme(DrawableIds.ic_k_0, ColorIds.colorExtD);
                                                break;
                                            case 85:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_v, ColorIds.colorM);
                                                break;
                                            case 86:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_x, ColorIds.colorExtG);
                                                break;
                                            case 87:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_h_0, ColorIds.colorE);
                                                break;
                                            case 88:
                                                colorTheme = new ColorTheme(DrawableIds.ic_r_0, ColorIds.colorC);
                                                break;
                                            case 89:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_t_0, ColorIds.colorExtF);
                                                break;
                                            case 90:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_q_0, ColorIds.colorExtF);
                                                break;
                                            case 91:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_c_0, ColorIds.colorC);
                                                break;
                                            case 92:
                                                colorTheme = new ColorTheme(DrawableIds.ic_y_0, ColorIds.colorExtG);
                                                break;
                                            case 93:
                                                colorTheme = new ColorTheme(DrawableIds.ic_x_0, ColorIds.colorC);
                                                break;
                                            case 94:
                                                colorTheme = new ColorTheme(DrawableIds.ic_z_0, ColorIds.colorP);
                                                break;
                                            case 95:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_r, ColorIds.colorExtG);
                                                break;
                                            case 96:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_q, ColorIds.colorExtG);
                                                break;
                                            case 97:
                                                colorTheme = new ColorTheme(DrawableIds.ic_v_0, ColorIds.colorP);
                                                break;
                                            case 98:
                                                colorTheme = new ColorTheme(DrawableIds.ic_u_0, ColorIds.colorExtC);
                                                break;
                                            case 99:
                                                colorTheme = new ColorTheme(DrawableIds.ic_t_0, ColorIds.colorExtG);
                                                break;
                                            case 100:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_r_0, ColorIds.colorN);
                                                break;
                                            case 101:
                                                colorTheme = new ColorTheme(DrawableIds.ic_y_1, ColorIds.colorC);
                                                break;
                                            case 102:
                                                colorTheme = new ColorTheme(DrawableIds.ic_b, ColorIds.colorN);
                                                break;
                                            case 103:
                                                colorTheme = new ColorTheme(DrawableIds.ic_up_e_0, ColorIds.colorExtF);
                                                break;
                                            case 104:
                                                colorTheme = new ColorTheme(DrawableIds.ic_d_0, ColorIds.colorExtG);
                                                break;
                                            case 105:
                                                colorTheme = new ColorTheme(DrawableIds.ic_p_1, ColorIds.colorC);
                                                break;
                                            case 106:
                                                colorTheme = new ColorTheme(DrawableIds.ic_n_1, ColorIds.colorExtF);
                                                break;
                                            case 107:
                                                colorTheme = new ColorTheme(DrawableIds.ic_o_1, ColorIds.colorC);
                                                break;
                                            case 108:
                                                colorTheme = new ColorTheme(DrawableIds.ic_q_1, ColorIds.colorC);
                                                break;
                                            case 109:
                                                colorTheme = new ColorTheme(DrawableIds.ic_e_1, ColorIds.colorExtG);
                                                break;
                                            case 110:
                                                colorTheme = new ColorTheme(DrawableIds.ic_i_0, ColorIds.colorC);
                                                break;
                                            // Numbers that no case matches return here directly,
                                            // giving the same pair as case 0.
                                            default:
                                                return new ColorTheme(DrawableIds.ic_b, ColorIds.colorExtO);
                                        }
                                }
                        }
                }
            } else {
                colorTheme = new ColorTheme(DrawableIds.ic_s_1, ColorIds.colorC);
            }
            return colorTheme;
        }

        /**
         * Turns a predicate map into a Predicate tree. "not", "slot", "or" and "and" recurse into
         * nested maps. A missing "type", an unknown type, or a type missing its required key is
         * logged and yields Predicate.Kind.none() instead of throwing; a value of the wrong JSON
         * kind still throws ClassCastException.
         */
        private static Predicate readPredicate(JsonMap map) {
            Predicate none = Predicate.Kind.none();
            // The none result is built up front so that every fallback path returns the same
            // object.
            if (map.containsKey("type")) {
                String type = map.get("type").toString();
                // This index is shared by the "or" and "and" branches, and each of them fills its
                // array from 0.
                int i = 0;
                if (type.equals("bitmap")) {
                    // A bitmap needs both "mask" and "value", each a JSON integer. They are passed
                    // as mask first and value second, matching maskValueExpr.
                    if (map.containsKey("mask") && map.containsKey("value")) {
                        return ConfigParser.maskValueExpr((Integer) map.get("mask"), (Integer) map.get("value"));
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain mask and/or value key");
                    return none;
                } else if (type.equals("not")) {
                    if (map.containsKey("pred")) {
                        return ConfigParser.notExpr(readPredicate((JsonMap) map.get("pred")));
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain pred key");
                    return none;
                } else if (type.equals("bool")) {
                    if (map.containsKey("value")) {
                        return ConfigParser.boolExpr((Integer) map.get("value"));
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                    return none;
                } else if (type.equals("slot")) {
                    if (map.containsKey("slot")) {
                        if (map.containsKey("pred")) {
                            Predicate inner = readPredicate((JsonMap) map.get("pred"));
                            return ConfigParser.slotExpr(map.get("slot").toString(), inner);
                        }
                        Log.w("CON JG INIT", "slot predicate doesn't contain pred key");
                        return none;
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain slot key");
                    return none;
                } else if (type.equals("number")) {
                    if (!map.containsKey("value")) {
                        Log.w("CON JG INIT", "slot predicate doesn't contain value value key");
                        return none;
                    }
                    JsonList valueList = (JsonList) map.get("value");
                    Number[] numbers = new Number[valueList.size()];
                    Iterator it = valueList.iterator();
                    int i2 = 0;
                    while (i2 < numbers.length) {
                        numbers[i2] = (Number) it.next();
                        i2++;
                    }
                    return ConfigParser.numberListExpr(numbers);
                } else if (type.equals("numarrayany")) {
                    if (map.containsKey("value")) {
                        return ConfigParser.numArrayAnyExpr(toInt(map.get("value")));
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain value value key");
                    return none;
                } else if (type.equals("addon")) {
                    if (map.containsKey("value")) {
                        return ConfigParser.addonExpr(map.get("value").toString());
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                    return none;
                } else if (type.equals("syscap")) {
                    if (map.containsKey("value")) {
                        return ConfigParser.syscapExpr((Integer) map.get("value"));
                    }
                    Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                    return none;
                } else if (type.equals("supportmsgid")) {
                    // "supportmsgid" and "norlarix" need no other key, and the norlarix predicate
                    // always carries "true".
                    return ConfigParser.supportMsgIdExpr();
                } else {
                    // board, arch, daughterboard and string all take "value" as text, so a number
                    // is matched as its decimal text.
                    if (type.equals("board")) {
                        if (map.containsKey("value")) {
                            return ConfigParser.boardExpr(map.get("value").toString());
                        }
                        Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                        return none;
                    } else if (type.equals("arch")) {
                        if (map.containsKey("value")) {
                            return ConfigParser.archExpr(map.get("value").toString());
                        }
                        Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                        return none;
                    } else if (type.equals("daughterboard")) {
                        if (map.containsKey("value")) {
                            return ConfigParser.daughterboardExpr(map.get("value").toString());
                        }
                        Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                        return none;
                    } else if (type.equals("string")) {
                        if (map.containsKey("value")) {
                            return ConfigParser.stringExpr(map.get("value").toString());
                        }
                        Log.w("CON JG INIT", "slot predicate doesn't contain value key");
                        return none;
                    } else if (type.equals("norlarix")) {
                        return ConfigParser.norlarixExpr("true");
                    } else {
                        // "quickset" reads its number from "bit", not "value", and builds an id
                        // predicate from it.
                        if (type.equals("quickset")) {
                            if (map.containsKey("bit")) {
                                return ConfigParser.idExpr(toInt(map.get("bit")));
                            }
                            Log.w("CON JG INIT", "slot predicate doesn't contain bit key");
                            return none;
                        } else if (type.equals("or")) {
                            if (!map.containsKey("pred")) {
                                Log.w("CON JG INIT", "slot predicate doesn't contain pred key");
                                return none;
                            }
                            JsonList predList = (JsonList) map.get("pred");
                            Predicate[] predicates = new Predicate[predList.size()];
                            Iterator it2 = predList.iterator();
                            while (it2.hasNext()) {
                                predicates[i] = readPredicate((JsonMap) it2.next());
                                i++;
                            }
                            return ConfigParser.orExpr(predicates);
                        } else if (type.equals("and")) {
                            if (!map.containsKey("pred")) {
                                Log.w("CON JG INIT", "slot predicate doesn't contain pred key");
                                return none;
                            }
                            JsonList predList = (JsonList) map.get("pred");
                            Predicate[] predicates = new Predicate[predList.size()];
                            Iterator it3 = predList.iterator();
                            while (it3.hasNext()) {
                                predicates[i] = readPredicate((JsonMap) it3.next());
                                i++;
                            }
                            return ConfigParser.andExpr(predicates);
                        } else {
                            // An unknown type name is logged with the name and yields none, so an
                            // unknown nested predicate does not stop its parent from being built.
                            Log.w("CON JG INIT", "predicate type not found: " + type);
                            return none;
                        }
                    }
                }
            }
            Log.w("CON JG INIT", "predicate doesn't contain type key");
            return none;
        }
    }

    public static RouterConnection handler = null;

    /**
     * Maps a type name to FieldType by exact, case-sensitive comparison, testing one name after
     * another. Some names differ from their constant ("addr" gives ADDRESS, "enm" ENUM, "cond"
     * CONDITION, "doit" DO_IT). A null name throws NullPointerException at the first equals.
     */
    public static FieldType parseFieldType(String str) {
        if (str.equals("about")) {
            return FieldType.ABOUT;
        }
        if (str.equals("addr")) {
            return FieldType.ADDRESS;
        }
        if (str.equals("action")) {
            return FieldType.ACTION;
        }
        if (str.equals("age")) {
            return FieldType.AGE;
        }
        if (str.equals("alias")) {
            return FieldType.ALIAS;
        }
        if (str.equals("arch")) {
            return FieldType.ARCH;
        }
        if (str.equals("as")) {
            return FieldType.AS;
        }
        if (str.equals("autoset")) {
            return FieldType.AUTOSET;
        }
        if (str.equals("bigbitrate")) {
            return FieldType.BIG_BITRATE;
        }
        if (str.equals("bigbitchangerate")) {
            return FieldType.BIG_BIT_CHANGE_RATE;
        }
        if (str.equals("bigbytes")) {
            return FieldType.BIG_BYTES;
        }
        if (str.equals("bigchangerate")) {
            return FieldType.BIG_CHANGE_RATE;
        }
        if (str.equals("bigdecimal")) {
            return FieldType.BIG_DECIMAL;
        }
        if (str.equals("bignumber")) {
            return FieldType.BIG_NUMBER;
        }
        if (str.equals("bigunit")) {
            return FieldType.BIG_UNIT;
        }
        if (str.equals("bitmap")) {
            return FieldType.BITMAP;
        }
        if (str.equals("bitrate")) {
            return FieldType.BITRATE;
        }
        if (str.equals("board")) {
            return FieldType.BOARD;
        }
        if (str.equals("bool")) {
            return FieldType.BOOL;
        }
        if (str.equals("buttonsep")) {
            return FieldType.BUTTON_SEP;
        }
        if (str.equals("bytes")) {
            return FieldType.BYTES;
        }
        if (str.equals("changerate")) {
            return FieldType.CHANGE_RATE;
        }
        if (str.equals("dateandtime")) {
            return FieldType.DATE_AND_TIME;
        }
        if (str.equals("deck")) {
            return FieldType.DECK;
        }
        if (str.equals("defenum")) {
            return FieldType.DEFENUM;
        }
        if (str.equals("clockdate")) {
            return FieldType.CLOCK_DATE;
        }
        if (str.equals("clocktime")) {
            return FieldType.CLOCK_TIME;
        }
        if (str.equals("columnalias")) {
            return FieldType.COLUMN_ALIAS;
        }
        if (str.equals("comment")) {
            return FieldType.COMMENT;
        }
        if (str.equals("community")) {
            return FieldType.COMMUNITY;
        }
        if (str.equals("cond")) {
            return FieldType.CONDITION;
        }
        if (str.equals("date")) {
            return FieldType.DATE;
        }
        if (str.equals("doit")) {
            return FieldType.DO_IT;
        }
        if (str.equals("decimal")) {
            return FieldType.DECIMAL;
        }
        if (str.equals("dontadd")) {
            return FieldType.DONT_ADD;
        }
        if (str.equals("dynamic")) {
            return FieldType.DYNAMIC;
        }
        if (str.equals("enable")) {
            return FieldType.ENABLE;
        }
        if (str.equals("enm")) {
            return FieldType.ENUM;
        }
        if (str.equals("enumfilter")) {
            return FieldType.ENUMFILTER;
        }
        if (str.equals("filter")) {
            return FieldType.FILTER;
        }
        if (str.equals("file")) {
            return FieldType.FILE;
        }
        if (str.equals("fixedpoint")) {
            return FieldType.FIXED_POINT;
        }
        if (str.equals("flag")) {
            return FieldType.FLAG;
        }
        if (str.equals("graph")) {
            return FieldType.GRAPH;
        }
        if (str.equals("graphbox")) {
            return FieldType.GRAPH_BOX;
        }
        if (str.equals("gridcell")) {
            return FieldType.GRIDCELL;
        }
        if (str.equals("grid")) {
            return FieldType.GRID;
        }
        if (str.equals("gridmultinumber")) {
            return FieldType.GRIDMULTINUMBER;
        }
        if (str.equals("group")) {
            return FieldType.GROUP;
        }
        if (str.equals("integerrange")) {
            return FieldType.INTEGER_RANGE;
        }
        if (str.equals("integer")) {
            return FieldType.INTEGER;
        }
        if (str.equals("hyperlink")) {
            return FieldType.HYPERLINK;
        }
        if (str.equals("interval")) {
            return FieldType.INTERVAL;
        }
        if (str.equals("ip6addr")) {
            return FieldType.IP6_ADDRESS;
        }
        if (str.equals("ipaddr")) {
            return FieldType.IP_ADDRESS;
        }
        if (str.equals("ipaddrandport")) {
            return FieldType.IP_ADDRESS_AND_PORT;
        }
        if (str.equals("item")) {
            return FieldType.ITEM;
        }
        if (str.equals("kbytes")) {
            return FieldType.KBYTES;
        }
        if (str.equals("label")) {
            return FieldType.LABEL;
        }
        if (str.equals("lookup")) {
            return FieldType.LOOKUP;
        }
        if (str.equals("map")) {
            return FieldType.MAP;
        }
        if (str.equals("macaddr")) {
            return FieldType.MAC_ADDR;
        }
        if (str.equals("macnetwork")) {
            return FieldType.MAC_NETWORK;
        }
        if (str.equals("multilinestring")) {
            return FieldType.MULTILINE_STRING;
        }
        if (str.equals("multibignumber")) {
            return FieldType.MULTI_BIG_NUMBER;
        }
        if (str.equals("multibits")) {
            return FieldType.MULTIBITS;
        }
        if (str.equals("multiip6addr")) {
            return FieldType.MULTI_IP6_ADDRESS;
        }
        if (str.equals("multiipaddr")) {
            return FieldType.MULTI_IP_ADDRESS;
        }
        if (str.equals("multimacnetwork")) {
            return FieldType.MULTI_MAC_NETWORK;
        }
        if (str.equals("multinetwork")) {
            return FieldType.MULTI_NETWORK;
        }
        if (str.equals("multinumber")) {
            return FieldType.MULTI_NUMBER;
        }
        if (str.equals("multinumberrange")) {
            return FieldType.MULTI_NUMBER_RANGE;
        }
        if (str.equals("multiraw")) {
            return FieldType.MULTI_RAW;
        }
        if (str.equals("multi")) {
            return FieldType.MULTI;
        }
        if (str.equals("multistring")) {
            return FieldType.MULTI_STRING;
        }
        if (str.equals("multituple")) {
            return FieldType.MULTI_TUPLE;
        }
        if (str.equals("multitristatearray")) {
            return FieldType.MULTI_TRISTATE_ARRAY;
        }
        if (str.equals("multitristate")) {
            return FieldType.MULTI_TRISTATE;
        }
        if (str.equals("tristate")) {
            return FieldType.TRISTATE;
        }
        if (str.equals("network")) {
            return FieldType.NETWORK;
        }
        if (str.equals("network6")) {
            return FieldType.NETWORK6;
        }
        if (str.equals("netmask")) {
            return FieldType.NET_MASK;
        }
        if (str.equals("networkmap")) {
            return FieldType.NETWORK_MAP;
        }
        if (str.equals("not")) {
            return FieldType.NOT;
        }
        if (str.equals("numbar")) {
            return FieldType.NUMBAR;
        }
        if (str.equals("numflag")) {
            return FieldType.NUMFLAG;
        }
        if (str.equals("number")) {
            return FieldType.NUMBER;
        }
        if (str.equals("numbertable")) {
            return FieldType.NUMBERTABLE;
        }
        if (str.equals("numberrange")) {
            return FieldType.NUMBER_RANGE;
        }
        if (str.equals("numberrangelist")) {
            return FieldType.NUMBER_RANGE_LIST;
        }
        if (str.equals("object")) {
            return FieldType.OBJECT;
        }
        if (str.equals("objtype")) {
            return FieldType.OBJECT_TYPE;
        }
        if (str.equals("offsetenum")) {
            return FieldType.OFFSETENUM;
        }
        if (str.equals("queryenum")) {
            return FieldType.QUERYENUM;
        }
        if (str.equals("opt")) {
            return FieldType.OPT;
        }
        if (str.equals("query")) {
            return FieldType.QUERY;
        }
        if (str.equals("packet")) {
            return FieldType.PACKET;
        }
        if (str.equals("password")) {
            return FieldType.PASSWORD;
        }
        if (str.equals("prefix")) {
            return FieldType.PREFIX;
        }
        if (str.equals("raw")) {
            return FieldType.RAW;
        }
        if (str.equals("script")) {
            return FieldType.SCRIPT;
        }
        if (str.equals("secret")) {
            return FieldType.SECRET;
        }
        if (str.equals("status")) {
            return FieldType.STATUS;
        }
        if (str.equals("separator")) {
            return FieldType.SEPARATOR;
        }
        if (str.equals("setup")) {
            return FieldType.SETUP;
        }
        if (str.equals("contextmenu")) {
            return FieldType.CONTEXTMENU;
        }
        if (str.equals("invalid")) {
            return FieldType.INVALID;
        }
        if (str.equals("set")) {
            return FieldType.SET;
        }
        if (str.equals("slot")) {
            return FieldType.SLOT;
        }
        if (str.equals("slotenum")) {
            return FieldType.SLOTENUM;
        }
        if (str.equals("static")) {
            return FieldType.STATIC;
        }
        if (str.equals("statusbar")) {
            return FieldType.STATUS_BAR;
        }
        if (str.equals("string")) {
            return FieldType.STRING;
        }
        if (str.equals("stringarray")) {
            return FieldType.STRING_ARRAY;
        }
        if (str.equals("termopen")) {
            return FieldType.TERM_OPEN;
        }
        if (str.equals("timezone")) {
            return FieldType.TIMEZONE;
        }
        if (str.equals("tab")) {
            return FieldType.TAB;
        }
        if (str.equals("todo")) {
            return FieldType.TODO;
        }
        if (str.equals("toggle")) {
            return FieldType.TOGGLE;
        }
        if (str.equals("tuple")) {
            return FieldType.TUPLE;
        }
        if (str.equals("union")) {
            return FieldType.UNION;
        }
        if (str.equals("unit")) {
            return FieldType.UNIT;
        }
        if (str.equals("version")) {
            return FieldType.VERSION;
        }
        if (str.equals("pair")) {
            return FieldType.PAIR;
        }
        if (str.equals("preset")) {
            return FieldType.PRESET;
        }
        if (str.equals("numberlist")) {
            return FieldType.NUMBERLIST;
        }
        if (str.equals("multinetwork6")) {
            return FieldType.MULTI_NETWORK6;
        }
        if (str.equals("toolbar")) {
            return FieldType.TOOLBAR;
        }
        if (str.equals("active")) {
            return FieldType.ACTIVE;
        }
        // "table" is not a name of its own here; it shares the PRESET constant with "preset".
        if (str.equals("table")) {
            return FieldType.PRESET;
        }
        // An empty name is told apart from an unknown one: it gives EMPTY and writes no log entry.
        if (str.equals("")) {
            return FieldType.EMPTY;
        }
        // Any other name is logged and gives UNKNOWN, so new type names parse without error but
        // match none of the type checks.
        Log.w("ctype", "unknown field type: " + str);
        return FieldType.UNKNOWN;
    }

    /**
     * The field types that the readers and the helper tests below switch on. No constant stores
     * its JSON name, so parseFieldType is the only link from the names to these constants.
     */
    public enum FieldType {
        UNKNOWN,
        ABOUT,
        ADDRESS,
        ACTIVE,
        ACTION,
        AGE,
        ALIAS,
        ARCH,
        AS,
        AUTOSET,
        BIG_BITRATE,
        BIG_BIT_CHANGE_RATE,
        BIG_BYTES,
        BIG_CHANGE_RATE,
        BIG_DECIMAL,
        BIG_NUMBER,
        BIG_UNIT,
        BITMAP,
        BITRATE,
        BOARD,
        BOOL,
        BUTTON_SEP,
        BYTES,
        CHANGE_RATE,
        DATE_AND_TIME,
        DECK,
        CLOCK_DATE,
        CLOCK_TIME,
        COLUMN_ALIAS,
        COMMENT,
        COMMUNITY,
        CONDITION,
        DATE,
        DEFENUM,
        DO_IT,
        DECIMAL,
        DONT_ADD,
        DYNAMIC,
        ENABLE,
        ENUM,
        ENUMFILTER,
        EMPTY,
        FILTER,
        FILE,
        FIXED_POINT,
        FLAG,
        GRAPH,
        GRAPH_BOX,
        GRIDCELL,
        GRID,
        GRIDMULTINUMBER,
        GROUP,
        HYPERLINK,
        INTEGER,
        INTEGER_RANGE,
        INTERVAL,
        IP6_ADDRESS,
        IP_ADDRESS,
        IP_ADDRESS_AND_PORT,
        ITEM,
        KBYTES,
        LABEL,
        LOOKUP,
        MAP,
        MAC_ADDR,
        MAC_NETWORK,
        MULTILINE_STRING,
        MULTI_BIG_NUMBER,
        MULTIBITS,
        MULTI_IP6_ADDRESS,
        MULTI_IP_ADDRESS,
        MULTI_MAC_NETWORK,
        MULTI_NETWORK,
        MULTI_NETWORK6,
        MULTI_NUMBER,
        MULTI_NUMBER_RANGE,
        MULTI_RAW,
        MULTI,
        MULTI_STRING,
        MULTI_TUPLE,
        MULTI_TRISTATE_ARRAY,
        MULTI_TRISTATE,
        TRISTATE,
        NETWORK,
        NETWORK6,
        NET_MASK,
        NETWORK_MAP,
        NOT,
        NUMBAR,
        NUMFLAG,
        NUMBER,
        NUMBERLIST,
        NUMBERTABLE,
        NUMBER_RANGE,
        NUMBER_RANGE_LIST,
        OBJECT,
        OBJECT_TYPE,
        OFFSETENUM,
        QUERYENUM,
        OPT,
        QUERY,
        PACKET,
        PAIR,
        PASSWORD,
        PREFIX,
        PRESET,
        RAW,
        SCRIPT,
        SECRET,
        STATUS,
        SEPARATOR,
        SETUP,
        CONTEXTMENU,
        INVALID,
        SET,
        SLOT,
        SLOTENUM,
        STATIC,
        STATUS_BAR,
        STRING,
        STRING_ARRAY,
        TERM_OPEN,
        TIMEZONE,
        TODO,
        TOGGLE,
        TOOLBAR,
        TUPLE,
        TAB,
        UNION,
        UNIT,
        VERSION;

        /**
         * readGroup and readField use this to drop alias children. It covers exactly ALIAS and
         * COLUMN_ALIAS.
         */
        public boolean isAlias() {
            return this == ALIAS || this == COLUMN_ALIAS;
        }

        public boolean isAutoset() {
            return this == AUTOSET;
        }

        /**
         * BIG_BIT_CHANGE_RATE is both a bitrate and a change rate, so it passes this test and
         * isChangeRate.
         */
        public boolean isBitrate() {
            return this == BITRATE || this == BIG_BIT_CHANGE_RATE || this == BIG_BITRATE;
        }

        /**
         * BIG_BIT_CHANGE_RATE also appears in isBitrate, so a caller that tests both gets true
         * from each for that type.
         */
        public boolean isChangeRate() {
            return this == CHANGE_RATE || this == BIG_BIT_CHANGE_RATE || this == BIG_CHANGE_RATE;
        }

        public boolean isGraph() {
            return this == GRAPH || this == GRAPH_BOX;
        }

        /**
         * Covers 17 list-style types, including MULTILINE_STRING, GRIDMULTINUMBER and
         * MULTI_NETWORK6, which do not share the MULTI_ name prefix.
         */
        public boolean isMulti() {
            return this == MULTI_BIG_NUMBER || this == MULTIBITS || this == MULTI_IP6_ADDRESS || this == MULTI_IP_ADDRESS || this == MULTI_MAC_NETWORK || this == MULTI_NETWORK || this == MULTI_NUMBER || this == MULTI_NUMBER_RANGE || this == MULTI_RAW || this == MULTI || this == MULTI_STRING || this == MULTI_TUPLE || this == MULTILINE_STRING || this == MULTI_TRISTATE_ARRAY || this == MULTI_TRISTATE || this == GRIDMULTINUMBER || this == MULTI_NETWORK6;
        }

        public boolean isBytes() {
            return this == BYTES || this == BIG_BYTES || this == KBYTES;
        }
    }

    /**
     * Returns a fixed width for each column type, as a float. Types that share a format share a
     * width, for example AGE and INTERVAL both give 100.
     */
    public static float widthFor(FieldType fieldType) {
        switch (fieldType) {
            case AGE:
            case INTERVAL:
                return 100.0f;
            case CLOCK_DATE:
                return 170.0f;
            case CLOCK_TIME:
                return 60.0f;
            case DATE:
            case DATE_AND_TIME:
                return 200.0f;
            case IP6_ADDRESS:
                return 280.0f;
            case IP_ADDRESS:
                return 110.0f;
            case IP_ADDRESS_AND_PORT:
                return 160.0f;
            case MAC_ADDR:
                return 110.0f;
            case NETWORK:
                return 130.0f;
            case NETWORK6:
                return 310.0f;
            case NET_MASK:
                return 30.0f;
            case TIMEZONE:
                return 50.0f;
            // Every type not listed, including UNKNOWN and EMPTY, gets 120.
            default:
                return 120.0f;
        }
    }

    /**
     * Builds an int predicate. bitsExpr uses it to build each child of its or node.
     */
    public static Predicate intExpr(int i) {
        return new Predicate(Predicate.Kind.intValue(), Integer.valueOf(i));
    }

    /**
     * The whole varargs array is stored as the value, so calling with no arguments stores an empty
     * array and calling with 1 stores a one-element array.
     */
    public static Predicate numberArrayExpr(Number... numberArr) {
        return new Predicate(Predicate.Kind.numbers(), numberArr);
    }

    public static Predicate addonExpr(String str) {
        return new Predicate(Predicate.Kind.addon(), str);
    }

    /**
     * Adds the children in argument order to one and node whose own value is null. An empty
     * argument list gives a node with no children.
     */
    public static Predicate andExpr(Predicate... predicateArr) {
        Predicate predicate = new Predicate(Predicate.Kind.and(), null);
        for (Predicate child : predicateArr) {
            predicate.addChild(child);
        }
        return predicate;
    }

    public static Predicate archExpr(String str) {
        return new Predicate(Predicate.Kind.arch(), str);
    }

    /**
     * The arguments are mask first and value second. The value is stored as the node's value and
     * the mask is attached through withMask, so maskValueExpr(12, 4) stores value 4 with mask 12.
     */
    public static Predicate maskValueExpr(int i, int i2) {
        return new Predicate(Predicate.Kind.mask(), Integer.valueOf(i2)).withMask(i);
    }

    public static Predicate boardExpr(String str) {
        return new Predicate(Predicate.Kind.board(), str);
    }

    public static Predicate boolExpr(int i) {
        return new Predicate(Predicate.Kind.bool(), Integer.valueOf(i));
    }

    public static Predicate daughterboardExpr(String str) {
        return new Predicate(Predicate.Kind.daughterboard(), str);
    }

    /**
     * Builds a not node with a null value and one child, and returns whatever addChild returns.
     */
    public static Predicate notExpr(Predicate predicate) {
        return new Predicate(Predicate.Kind.not(), null).addChild(predicate);
    }

    /**
     * Builds exactly what numberArrayExpr builds. It is kept as the entry used by readPredicate
     * for "number".
     */
    public static Predicate numberListExpr(Number... numberArr) {
        return numberArrayExpr(numberArr);
    }

    /**
     * Picks the predicate shape from how many values there are, and never returns null.
     */
    public static Predicate bitsExpr(int... values) {
        // With two or more values it builds an or of int predicates, one per value in order; for
        // example {2, 5} gives or(int 2, int 5).
        if (values.length > 1) {
            Predicate predicate = new Predicate(Predicate.Kind.or(), null);
            for (int i : values) {
                predicate.addChild(intExpr(i));
            }
            return predicate;
        } else if (values.length == 1) {
            return numberArrayExpr(Integer.valueOf(values[0]));
        } else {
            return numberArrayExpr(1);
        }
    }

    public static Predicate numArrayAnyExpr(int i) {
        return new Predicate(Predicate.Kind.numArrayAny(), Integer.valueOf(i));
    }

    public static Predicate orExpr(Predicate... predicateArr) {
        Predicate predicate = new Predicate(Predicate.Kind.or(), null);
        for (Predicate child : predicateArr) {
            predicate.addChild(child);
        }
        return predicate;
    }

    /**
     * Package-private entry point used by readPredicate for "quickset"; it passes the number
     * straight through to idValueExpr.
     */
    static Predicate idExpr(int i) {
        return idValueExpr(i);
    }

    private static Predicate idValueExpr(int i) {
        return new Predicate(Predicate.Kind.id(), Integer.valueOf(i));
    }

    /**
     * The slot name is bound with onField and the inner predicate becomes the only child, in that
     * order on one chained node.
     */
    public static Predicate slotExpr(String str, Predicate predicate) {
        return new Predicate(Predicate.Kind.slot(), null).onField(str).addChild(predicate);
    }

    public static Predicate stringExpr(String str) {
        return new Predicate(Predicate.Kind.string(), str);
    }

    /**
     * The only factory here that uses the constructor with no value argument.
     */
    public static Predicate supportMsgIdExpr() {
        return new Predicate(Predicate.Kind.supportMsgId());
    }

    public static Predicate syscapExpr(int i) {
        return new Predicate(Predicate.Kind.syscap(), Integer.valueOf(i));
    }

    /**
     * readPredicate always passes "true" here, since a norlarix map carries no value of its own.
     */
    public static Predicate norlarixExpr(String str) {
        return new Predicate(Predicate.Kind.norlarix(), str);
    }
}
