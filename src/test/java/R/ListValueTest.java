package R;

import static org.junit.Assert.assertEquals;

import app.codes.NovaValue;
import app.config.ConfigParser.FieldType;
import app.menu.ConfigGroup;
import app.menu.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The text an editor or a list shows for a value, chosen by the field's type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListValueTest {

    private static String shown(FormField field, Object value) {
        ListValue v = new ListValue(field, new ConfigGroup());
        v.setValue(value);
        return v.toString();
    }

    private static FormField field(FieldType type, NovaValue id) {
        return new FormField("f").setType(type).withId(id);
    }

    @Test
    public void numbersAndTimes() {
        NovaValue u = new NovaValue.U32Value(1);
        assertEquals("3M", shown(field(FieldType.UNIT, u), 3000000));
        assertEquals("1500", shown(field(FieldType.UNIT, u), 1500));
        assertEquals("ff", shown(field(FieldType.NUMBER, u).withRadix(16), 255));
        assertEquals("1.5", shown(field(FieldType.FIXED_POINT, u).withScale(100), 150));
        NovaValue high = new NovaValue.U32Value(2);
        ListValue range = new ListValue(field(FieldType.NUMBER_RANGE, u).withHighId(high), new ConfigGroup());
        range.setValue(1);
        assertEquals("1", range.toString());
        range.putValue(high, 5);
        assertEquals("1-5", range.toString());
        assertEquals("01:02:03", shown(field(FieldType.INTERVAL, u), 3723));
        assertEquals("+05:30", shown(field(FieldType.TIMEZONE, u), 19800));
        // an inverted flag shows the opposite of its value
        assertEquals("no", shown(field(FieldType.BOOL, new NovaValue.BoolValue(1)).withInv(), true));
    }

    @Test
    public void addresses() {
        NovaValue u = new NovaValue.U32Value(1);
        assertEquals("192.168.88.1", shown(field(FieldType.IP_ADDRESS, u), 0x0158A8C0));
        assertEquals("24", shown(field(FieldType.NET_MASK, u), 0x00FFFFFF));
        byte[] mac = {0x00, 0x0C, 0x42, (byte) 0xAB, 0x01, (byte) 0xFF};
        assertEquals("00:0C:42:AB:01:FF", shown(field(FieldType.MAC_ADDR, new NovaValue.RawValue(2)), mac));
        // an optional MAC of zeros is not shown
        assertEquals("", shown(field(FieldType.MAC_ADDR, new NovaValue.RawValue(2)).withOpt(), new byte[6]));
    }
}
