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

    /** The value as text, "" when absent. */
    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
