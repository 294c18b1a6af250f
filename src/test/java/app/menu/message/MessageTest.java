package app.menu.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codes.NovaValue;
import app.config.ConfigParser;

import org.junit.Test;

/** The router message: its binary form, its typed getters, and attribute ids read from text. */
public class MessageTest {

    private static Message everyKind() {
        Message inner = new Message(true, 7, new int[]{3, 4}).setField(NovaValue.STD_NAME, "inner");
        inner.setIndex(9);
        return new Message()
                .setField(new NovaValue.Flag(1), true)
                .setField(new NovaValue.Index(2), -5)
                .setField(new NovaValue.Ratio(3), 1L << 40)
                .setField(new NovaValue.Code(4), new byte[16])
                .setField(new NovaValue.Count(5), "naïve")
                .setField(new NovaValue.MessageValue(6), inner)
                .setField(new NovaValue.Limit(7), new byte[]{1, 2, 3})
                .setField(new NovaValue.Mask(8), new boolean[]{true, false})
                .setField(new NovaValue.Enum(9), new int[]{1, 2})
                .setField(new NovaValue.Wide(10), new long[]{-1L})
                .setField(new NovaValue.Span(11), new byte[][]{new byte[16]})
                .setField(new NovaValue.Offset(12), new String[]{"a", ""})
                .setField(NovaValue.STD_OBJECTS, new Message[]{inner, new Message()})
                .setField(new NovaValue.RawArrayValue(14), new byte[][]{{9}, {}});
    }

    @Test
    public void everyKindSurvivesTheBinaryForm() {
        Message m = everyKind();
        m.setType(0xFE0003);
        m.setIdList(new int[]{20, 0});
        m.setIndex(12);
        m.setMessageId(44);
        m.setError(2, "no such item");
        byte[] bytes = m.toBytes(true, true);

        Message back = new Message(bytes);
        assertArrayEquals(bytes, back.toBytes(true, true));
        assertEquals(0xFE0003, back.getType());
        assertArrayEquals(new int[]{20, 0}, back.getPath());
        assertEquals(12, back.getIndex());
        assertEquals(44, back.getMessageId());
        assertTrue(back.hasIdentity());
        assertEquals(2, back.getErrorCode());
        assertEquals("no such item", back.getErrorMessage());
        assertEquals("naïve", back.getStringOrDefault(new NovaValue.Count(5), ""));
        assertEquals(1L << 40, back.getLongOrDefault(new NovaValue.Ratio(3), 0));
        assertTrue(back.findField(new NovaValue.Code(4)).getId() instanceof NovaValue.Addr6Value);
        Message inner = back.getMessage(new NovaValue.MessageValue(6), null);
        assertEquals("inner", inner.getStringOrDefault(NovaValue.STD_NAME, ""));
        assertEquals(9, inner.getIndex());
        assertEquals(2, back.getStdObjects().length);
    }

    @Test
    public void aRecordWithoutReplyStateKeepsItsHeaderOnly() {
        Message m = new Message(true, 16646149, new int[]{0, 0}).setError(5, "x");
        m.setMessageId(3);
        m.setIndex(4);
        Message back = new Message(m.toBytes(true, false));
        assertEquals(4, back.getIndex());
        assertEquals(16646149, back.getType());
        assertFalse(back.isError());
        assertEquals(0, back.getMessageId());
    }

    @Test
    public void typedGettersGiveTheirDefaultOnAbsentOrOtherKind() {
        Message m = new Message().setField(NovaValue.STRING_ATTR_4, "name").setField(NovaValue.U32_ATTR_11, 7);
        assertEquals(-1, m.getIntOrDefault(NovaValue.STRING_ATTR_4, -1));
        assertEquals("d", m.getStringOrDefault(NovaValue.U32_ATTR_11, "d"));
        assertTrue(m.getBooleanOrDefault(NovaValue.U32_ATTR_11, true));
        assertEquals(9L, m.getLongOrDefault(NovaValue.U32_ATTR_11, 9L));
        assertEquals(3, m.getIntOrDefault(NovaValue.U32_ATTR_1, 3));
        assertNull(m.getMessage(NovaValue.MESSAGE_ATTR_5, null));
        assertEquals(7, m.getIntOrDefault(NovaValue.U32_ATTR_11, -1));
    }

    @Test
    public void idsReadFromDefinitionText() {
        assertEquals(new NovaValue.U32Value(26), ConfigParser.MapReader.parseId("u1A"));
        assertEquals(new NovaValue.StringArrayValue(255), ConfigParser.MapReader.parseId("Sff"));
        assertEquals(new NovaValue.BoolValue(1), ConfigParser.MapReader.parseId("B1"));
        NovaValue plain = ConfigParser.MapReader.parseId("x10");
        assertTrue(plain.isInvalid());
        assertEquals(10, plain.getEncoded());
        try {
            ConfigParser.MapReader.parseId("uZZ");
            throw new AssertionError("accepted a bad hex code");
        } catch (NumberFormatException expected) {
        }
    }
}
