package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.codes.NovaValue;
import app.config.ConfigParser.FieldType;
import app.json.JsonList;
import app.json.JsonMap;
import app.json.JsonParser;
import app.menu.ConfigGroup;
import app.menu.FormField;
import app.menu.MenuGroup;
import app.menu.Predicate;
import app.menu.filter.Router;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A router's menu definitions (.jg) read into sections, groups, fields, value sets and rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigParserTest {

    public static List<MenuGroup> readDefinitionsFor(String resource) throws Exception {
        try (InputStream in = ConfigParserTest.class.getResourceAsStream(resource)) {
            JsonList sections = (JsonList) JsonParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<MenuGroup> groups = new ArrayList<>();
            for (Object section : sections) {
                groups.add(ConfigParser.MapReader.readSection((JsonMap) section));
            }
            return groups;
        }
    }

    private static Predicate pred(String json) {
        JsonMap section = (JsonMap) JsonParser.parse("{\"name\": \"S\", \"pred\": " + json + "}");
        return ConfigParser.MapReader.readSection(section).getPredicate();
    }

    @Test
    public void definitionFileBecomesMenuModel() throws Exception {
        List<MenuGroup> sections = readDefinitionsFor("ip.jg");
        assertEquals(2, sections.size());
        MenuGroup ip = sections.get(0);
        assertEquals(20, ip.getOrder());

        // the action comes after a list, so it is nested under it instead of standing beside it
        assertEquals(1, ip.getItems().size());
        ConfigGroup addresses = ip.getItems().get(0);
        assertSame(ip, addresses.getService());
        assertTrue(addresses.isMap());
        assertArrayEquals(new int[]{3, 1}, addresses.getPath());
        assertEquals("Check", addresses.getChildren().get(0).getTitle());
        assertEquals(FieldType.ACTION, addresses.getChildren().get(0).getType3());

        // a list group gets its hidden operator field first; the alias entry is dropped
        List<String> names = new ArrayList<>();
        for (FormField f : addresses.getItems()) {
            names.add(f.getName());
        }
        assertEquals(List.of(FormField.OPERATORS.getName(), "address", "interface", "comment", "enable", "state", "vlan", "stats"), names);
        FormField operators = addresses.getItems().get(0);
        assertTrue(operators.isNonPublic());
        assertTrue(operators.getId().equalsValue(NovaValue.U32_ATTR_11));
        assertEquals("", operators.getMapTab());

        FormField address = addresses.findFieldByName("address");
        assertEquals(FieldType.NETWORK, address.getType2());
        assertTrue(address.getId().equalsValue(new NovaValue.U32Value(1)));
        assertTrue(address.getMaskId().equalsValue(new NovaValue.U32Value(2)));
        assertEquals("General", address.getMapTab());

        // "enm" is the enum type; its values come from the map and from the store at [20, 0]
        FormField iface = addresses.findFieldByName("interface");
        assertEquals(FieldType.ENUM, iface.getType2());
        assertArrayEquals(new int[]{20, 0}, iface.getValueNode().getPathValue());
        assertEquals("none", iface.getValueNode().getValue(0));

        FormField comment = addresses.findFieldByName("comment");
        assertTrue(comment.getId().equalsValue(NovaValue.STRING_ATTR_3));
        assertTrue(comment.isNonPublic());
        // "enable" with an id of its own is inverted and takes that id
        FormField enable = addresses.findFieldByName("enable");
        assertTrue(enable.isInv());
        assertTrue(enable.getId().equalsValue(new NovaValue.BoolValue(3)));
        // a flag's "c" holds labels, not children; flags are read-only
        FormField state = addresses.findFieldByName("state");
        assertTrue(state.isReadOnlyAlias());
        assertFalse(state.hasChildren());

        FormField vlan = addresses.findFieldByName("vlan");
        assertEquals(4094, vlan.getMax());
        assertEquals(1, vlan.getDefault());
        assertTrue(vlan.getPredicate().matchesValue(null, 2));
        assertFalse(vlan.getPredicate().matchesValue(null, 3));
        assertFalse(vlan.isReadOnlyAlias());
        // a group whose children are all read-only is read-only itself
        FormField stats = addresses.findFieldByName("stats");
        assertTrue(stats.isReadOnlyAlias());
        assertTrue(stats.getChildren().get(0).getId().equalsValue(new NovaValue.U64Value(0x10)));

        // the list offers its valued fields to filters, and flags and the comment beside them
        List<FormField> filterable = addresses.getVisibleFields();
        assertTrue(filterable.contains(vlan));
        assertTrue(filterable.contains(state));
        assertEquals(4, vlan.getValueCodes().length);
        assertEquals(2, iface.getValueCodes().length);
    }

    @Test
    public void typeNamesMapToFieldTypes() {
        assertEquals(FieldType.ENUM, ConfigParser.parseFieldType("enm"));
        assertEquals(FieldType.PRESET, ConfigParser.parseFieldType("table"));
        assertEquals(FieldType.EMPTY, ConfigParser.parseFieldType(""));
        assertEquals(FieldType.UNKNOWN, ConfigParser.parseFieldType("Number"));
        assertTrue(FieldType.BIG_BIT_CHANGE_RATE.isBitrate() && FieldType.BIG_BIT_CHANGE_RATE.isChangeRate());
        assertEquals(280.0f, ConfigParser.widthFor(FieldType.IP6_ADDRESS), 0f);
        assertEquals(120.0f, ConfigParser.widthFor(FieldType.STRING), 0f);
    }

    @Test
    public void routerRulesDecideWhatTheMenuShows() {
        Router arm = new Router();
        arm.architecture = "arm";
        arm.boardName = "RB5009";
        Router mips = new Router();
        mips.architecture = "mips";

        Predicate armOnly = pred("{\"type\": \"and\", \"pred\": [{\"type\": \"arch\", \"value\": \"arm\"},"
                + " {\"type\": \"not\", \"pred\": {\"type\": \"board\", \"value\": \"hEX\"}}]}");
        assertTrue(armOnly.evaluate(arm));
        assertFalse(armOnly.evaluate(mips));
        assertTrue(pred("{\"type\": \"or\", \"pred\": [{\"type\": \"arch\", \"value\": \"mips\"},"
                + " {\"type\": \"board\", \"value\": \"RB5009\"}]}").evaluate(arm));
        assertFalse(pred("{\"type\": \"or\", \"pred\": []}").evaluate(arm));
        // a rule missing its operand is no rule at all
        assertTrue(pred("{\"type\": \"arch\"}").isTrivial());
        assertTrue(pred("{\"type\": \"unknown\"}").evaluate(mips));
    }

    @Test
    public void valueRulesTestFieldValues() {
        // bitmap: the masked value must equal the given one
        Predicate bitmap = pred("{\"type\": \"bitmap\", \"mask\": 15, \"value\": 5}");
        assertTrue(bitmap.matchesValue(null, 0x35));
        assertFalse(bitmap.matchesValue(null, 0x36));
        // bool: a non-zero value matches true
        assertTrue(pred("{\"type\": \"bool\", \"value\": 1}").matchesValue(null, true));
        assertFalse(pred("{\"type\": \"bool\", \"value\": 1}").matchesValue(null, false));
        // a pane's vals become "any of", and one value a one-element list
        assertTrue(ConfigParser.bitsExpr(2, 5).matchesValue(null, 5));
        assertFalse(ConfigParser.bitsExpr(2, 5).matchesValue(null, 3));
        assertTrue(ConfigParser.bitsExpr(7).matchesValue(null, 7));
        assertTrue(pred("{\"type\": \"numarrayany\", \"value\": 4}").matchesValue(null, new int[]{1, 4}));
    }
}
