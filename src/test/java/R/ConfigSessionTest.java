package R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.codes.NovaValue;
import app.columns.ColumnConfig;
import app.config.ConfigParserTest;
import app.menu.ConfigGroup;
import app.menu.message.Message;
import app.menu.message.MsgField;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One object of a list, read from a router message through its group's definitions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigSessionTest {

    private static ConfigGroup addresses() throws Exception {
        return ConfigParserTest.readDefinitionsFor("ip.jg").get(0).getItems().get(0);
    }

    /** 10.0.0.1/24 on interface 0, vlan 10, a comment, the "state" flag set. */
    private static Message object() {
        Message m = new Message()
                .setField(new NovaValue.U32Value(1), 0x0100000A)
                .setField(new NovaValue.U32Value(2), 0x00FFFFFF)
                .setField(new NovaValue.U32Value(5), 0)
                .setField(new NovaValue.U32Value(9), 10)
                .setField(NovaValue.STRING_ATTR_3, "uplink")
                .setField(new NovaValue.BoolValue(7), true);
        m.setIndex(4);
        return m;
    }

    @Test
    public void messageBecomesEntriesAndRow() throws Exception {
        ConfigGroup group = addresses();
        ConfigSession session = ConfigSession.fromResolved(object(), group, false);

        // entries are found by their definition (name and tab) and show their typed value
        ListValue address = session.findMatchingEntry(group.findFieldByName("address"));
        assertEquals("10.0.0.1/24", address.getDisplayText());
        assertEquals(10, session.findMatchingEntry(group.findFieldByName("vlan")).getInt());
        assertEquals("none", session.findNamedEntry("interface").toString());
        assertEquals("uplink", session.getPrompt());
        assertEquals("S", session.getFlagString());

        // the list row: the label owner's two fields, the comment as title, the rest as details
        DisplayItem row = new DisplayItem(session, new ColumnConfig());
        assertEquals("10.0.0.1/24 on none", row.getFullValue());
        assertEquals("uplink", row.getTitle());
        assertEquals(4, row.getIndex());
    }

    @Test
    public void onlyEditedEntriesAreSaved() throws Exception {
        ConfigSession session = ConfigSession.fromResolved(object(), addresses(), false);
        ListValue vlan = session.findNamedEntry("vlan");
        vlan.setValue(20);
        vlan.setVisited(true);

        ArrayList out = session.collectOutput(false);
        assertEquals(1, out.size());
        MsgField field = (MsgField) out.get(0);
        assertTrue(field.getId().equalsValue(new NovaValue.U32Value(9)));
        assertEquals(20, field.getInteger().intValue());

        // a reset marks every entry holding a value as visited, so all of them are sent again
        session.reset();
        ArrayList all = session.collectOutput(false);
        assertFalse(all.isEmpty());
        assertNotNull(session.findPropertyEntry(new NovaValue.U32Value(1)));
        assertTrue(all.size() > 4);
    }
}
