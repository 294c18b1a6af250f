package app.menu.message;

import app.codes.NovaValue;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * One field of a {@link Message}: an attribute id and its value. The typed getters give null (or
 * false) when the field is absent or holds another kind of value.
 */
public class MsgField {
    private final NovaValue id;
    private Object value;

    /** Numbers are stored as the id's integer kind and collections as the id's array kind. */
    public MsgField(NovaValue id, Object value) {
        this.id = id;
        if (value instanceof Number && id.getTag() == NovaValue.TAG_U32) {
            value = ((Number) value).intValue();
        } else if (value instanceof Number && id.getTag() == NovaValue.TAG_U64) {
            value = ((Number) value).longValue();
        } else if (value instanceof Collection && id.getTag() < 0 && id.isValid()) {
            Collection<?> list = (Collection<?>) value;
            Object array = Array.newInstance(Message.component(id.getTag() & ~NovaValue.TAG_ARRAY), list.size());
            int i = 0;
            for (Object element : list) {
                Array.set(array, i++, element);
            }
            value = array;
        }
        this.value = value;
    }

    /** Replaces the value in place, so the message holding this field sees it too. */
    public void setValue(Object value) {
        this.value = new MsgField(id, value).value;
    }

    public NovaValue getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the value in place, in the message that holds this field. */
    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    /** Whether the field holds a 64-bit number. */
    public boolean isU64() {
        return value instanceof Long;
    }

    public Integer getInteger() {
        return value instanceof Integer ? (Integer) value : null;
    }

    public Integer getInt() {
        return getInteger();
    }

    public Long getLong() {
        return value instanceof Long ? (Long) value : null;
    }

    public Boolean getBool() {
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** True only for a boolean field set to true. */
    public boolean isFlagged() {
        return Boolean.TRUE.equals(value);
    }

    public byte[] getBytes() {
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public int[] getIntA() {
        return value instanceof int[] ? (int[]) value : null;
    }

    public String[] getStringArray() {
        return value instanceof String[] ? (String[]) value : null;
    }

    public Message[] getMsgA() {
        return value instanceof Message[] ? (Message[]) value : null;
    }

    /** True when the other field has the same id and an equal value (arrays element by element). */
    public boolean valueEquals(MsgField other) {
        return id.equals(other.id) && java.util.Objects.deepEquals(value, other.value);
    }

    /**
     * Orders two values of the same field: absent before present, numbers and flags by value,
     * byte strings (addresses) byte by byte unsigned, anything else by its text.
     */
    public int compareValues(MsgField other) {
        Object a = value;
        Object b = other.value;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] x = (byte[]) a;
            byte[] y = (byte[]) b;
            for (int i = 0; i < Math.min(x.length, y.length); i++) {
                int c = Integer.compare(x[i] & 0xff, y[i] & 0xff);
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.length, y.length);
        }
        return toString().compareTo(other.toString());
    }

    /** The value as text, "" when absent. */
    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
