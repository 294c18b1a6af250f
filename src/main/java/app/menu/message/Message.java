package app.menu.message;

import android.util.SparseArray;

import app.codes.NovaValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to or from the router: a command (type) on a path, the index of the object it
 * concerns, the id that pairs a request with its reply, an error state, and typed fields keyed by
 * attribute code (one field per code).
 *
 * <p>Binary form ({@link #toBytes}, read by {@link #Message(byte[])}), big-endian:
 * <pre>
 * u8 sections   1 header, 2 message id, 4 error, 8 reply expected
 * header        i32 type, i32 index, i32 path length, i32 per path element
 * message id    i32
 * error         i32 code, str message
 * i32 count, then per field: i32 code, i32 kind tag (NovaValue.TAG_*), value
 * values        bool u8; u32 i32; u64 i64; string str; address and raw: i32 length + bytes;
 *               message: i32 length + its own binary form; array: i32 count + the elements
 * str           i32 byte length (-1 for null) + UTF-8
 * </pre>
 */
public class Message {
    private static final int HEADER = 1, MESSAGE_ID = 2, ERROR = 4, REPLY_EXPECTED = 8;

    /** An empty message, sent where a request needs no content. */
    public static final Message DEFAULT_MESSAGE = new Message();

    private boolean replyExpected;
    private int type;
    private int[] path = new int[0];
    private int index = -1;
    private int messageId;
    private boolean error;
    private int errorCode;
    private String errorMessage;
    private final Map<Integer, MsgField> fields = new LinkedHashMap<>();
    private int priority;

    public Message() {
    }

    /** A command of the given type on path; replyExpected is false for one the router answers not. */
    public Message(boolean replyExpected, int type, int[] path) {
        this.replyExpected = replyExpected;
        this.type = type;
        this.path = path;
    }

    /** Reads the binary form written by {@link #toBytes}. */
    public Message(byte[] data) {
        try {
            read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            throw new IllegalArgumentException("malformed message", e);
        }
    }

    public boolean isReplyExpected() {
        return replyExpected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int[] getPath() {
        return path;
    }

    public void setIdList(int[] path) {
        this.path = path;
    }

    /**
     * The move of the object of index from before the object of index to (-1: to the end), as a
     * set of the ordering attribute that the list's change updates carry.
     */
    public static Message createCommandMessage(int[] path, int from, int to) {
        Message request = new Message(true, 0xFE0003, path);
        request.setIndex(from);
        return request.setField(NovaValue.INDEX_U32_ATTRIBUTE_INDEX, to);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The weight of a request; a screen gives its watch and cancel requests 1000. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public boolean isError() {
        return error;
    }

    /** A reply carrying an error. */
    public boolean hasIdentity() {
        return isError();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Message setError(int code, String message) {
        this.error = true;
        this.errorCode = code;
        this.errorMessage = message;
        return this;
    }

    public Message setField(NovaValue id, Object value) {
        return addField(new MsgField(id, value));
    }

    public Message setBooleanField(NovaValue id, boolean value) {
        return setField(id, value);
    }

    public Message setStringField(NovaValue id, String value) {
        return setField(id, value);
    }

    /** Sets the listing position a paged request starts from. */
    public Message setCountField(int count) {
        return setField(NovaValue.NUMBER_U32_ATTRIBUTE_INDEX, count);
    }

    /** Adds the field, replacing one of the same code. */
    public Message addField(MsgField field) {
        fields.put(field.getId().getEncoded(), field);
        return this;
    }

    public Message addFields(Collection<?> list) {
        for (Object field : list) {
            addField((MsgField) field);
        }
        return this;
    }

    public Message removeField(NovaValue id) {
        fields.remove(id.getEncoded());
        return this;
    }

    /** Copies every field of other into this message; the header stays. */
    public Message copyFieldsFrom(Message other) {
        fields.putAll(other.fields);
        return this;
    }

    /** The field of this code, or an empty one. */
    public MsgField findField(NovaValue id) {
        MsgField field = fields.get(id.getEncoded());
        return field != null ? field : new MsgField(id, null);
    }

    public boolean hasField(NovaValue id) {
        return fields.containsKey(id.getEncoded());
    }

    /** The fields by code. */
    public SparseArray<MsgField> getFields() {
        SparseArray<MsgField> result = new SparseArray<>();
        for (Map.Entry<Integer, MsgField> e : fields.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /** The value, or def when absent or not of def's class. */
    @SuppressWarnings("unchecked")
    public <T> T get(NovaValue id, T def) {
        Object v = findField(id).getValue();
        return v != null && (def == null || def.getClass().isInstance(v)) ? (T) v : def;
    }

    public String getStringOrDefault(NovaValue id, String def) {
        Object v = findField(id).getValue();
        return v instanceof String ? (String) v : def;
    }

    public String getString(NovaValue id, String def) {
        return getStringOrDefault(id, def);
    }

    public int getIntOrDefault(NovaValue id, int def) {
        Integer v = findField(id).getInteger();
        return v != null ? v : def;
    }

    public int getInteger(NovaValue id, int def) {
        return getIntOrDefault(id, def);
    }

    public long getLongOrDefault(NovaValue id, long def) {
        Long v = findField(id).getLong();
        return v != null ? v : def;
    }

    public boolean getBooleanOrDefault(NovaValue id, boolean def) {
        Boolean v = findField(id).getBool();
        return v != null ? v : def;
    }

    public boolean getBoolean(NovaValue id, boolean def) {
        return getBooleanOrDefault(id, def);
    }

    public byte[] getByteArrayOrDefault(NovaValue id, byte[] def) {
        byte[] v = findField(id).getBytes();
        return v != null ? v : def;
    }

    public int[] getIntArrayOrDefault(NovaValue id, int[] def) {
        int[] v = findField(id).getIntA();
        return v != null ? v : def;
    }

    public String[] getStringArrayOrDefault(NovaValue id, String[] def) {
        String[] v = findField(id).getStringArray();
        return v != null ? v : def;
    }

    public Message getMessageOrDefault(NovaValue id, Message def) {
        Object v = findField(id).getValue();
        return v instanceof Message ? (Message) v : def;
    }

    public Message getMessage(NovaValue id, Message def) {
        return getMessageOrDefault(id, def);
    }

    /** The objects a listing reply or a change notification carries. */
    public Message[] getStdObjects() {
        Message[] v = findField(NovaValue.STD_OBJECTS).getMsgA();
        return v != null ? v : new Message[0];
    }

    /**
     * The binary form. withHeader writes type, path, index and whether a reply is expected;
     * withReplyState writes the message id and the error state. The reader finds out which were
     * written.
     */
    public byte[] toBytes(boolean withHeader, boolean withReplyState) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), withHeader, withReplyState);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void write(DataOutputStream out, boolean withHeader, boolean withReplyState) throws IOException {
        out.writeByte((withHeader ? HEADER : 0) | (withReplyState ? MESSAGE_ID : 0)
                | (withReplyState && error ? ERROR : 0) | (withHeader && replyExpected ? REPLY_EXPECTED : 0));
        if (withHeader) {
            out.writeInt(type);
            out.writeInt(index);
            out.writeInt(path.length);
            for (int p : path) {
                out.writeInt(p);
            }
        }
        if (withReplyState) {
            out.writeInt(messageId);
            if (error) {
                out.writeInt(errorCode);
                writeString(out, errorMessage);
            }
        }
        int count = 0;
        for (MsgField f : fields.values()) {
            count += f.isPresent() ? 1 : 0;
        }
        out.writeInt(count);
        for (MsgField f : fields.values()) {
            if (f.isPresent()) {
                int tag = kindOf(f.getValue(), f.getId().getTag());
                out.writeInt(f.getId().getEncoded());
                out.writeInt(tag);
                writeValue(out, tag, f.getValue());
            }
        }
    }

    /** The kind the value is sent as: the id's kind where the value fits it, else its own. */
    private static int kindOf(Object v, int idTag) {
        boolean array = v.getClass().isArray() && !(v instanceof byte[]);
        Class<?> c = array ? v.getClass().getComponentType() : v.getClass();
        int kind;
        if (c == Boolean.class || c == boolean.class) kind = NovaValue.TAG_BOOL;
        else if (c == Integer.class || c == int.class) kind = NovaValue.TAG_U32;
        else if (c == Long.class || c == long.class) kind = NovaValue.TAG_U64;
        else if (c == String.class) kind = NovaValue.TAG_STRING;
        else if (c == Message.class) kind = NovaValue.TAG_MESSAGE;
        else if (c == byte[].class) kind = (idTag & ~NovaValue.TAG_ARRAY) == NovaValue.TAG_ADDR6 ? NovaValue.TAG_ADDR6 : NovaValue.TAG_RAW;
        else throw new IllegalArgumentException("no message kind for " + v.getClass().getName());
        return array ? kind | NovaValue.TAG_ARRAY : kind;
    }

    private static void writeValue(DataOutputStream out, int tag, Object v) throws IOException {
        if (tag < 0) {
            int n = Array.getLength(v);
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                writeValue(out, tag & ~NovaValue.TAG_ARRAY, Array.get(v, i));
            }
            return;
        }
        switch (tag) {
            case NovaValue.TAG_BOOL: out.writeByte((Boolean) v ? 1 : 0); break;
            case NovaValue.TAG_U32: out.writeInt((Integer) v); break;
            case NovaValue.TAG_U64: out.writeLong((Long) v); break;
            case NovaValue.TAG_STRING: writeString(out, (String) v); break;
            case NovaValue.TAG_MESSAGE: writeBytes(out, ((Message) v).toBytes(true, true)); break;
            default: writeBytes(out, (byte[]) v);
        }
    }

    private static Object readValue(DataInputStream in, int tag) throws IOException {
        if (tag < 0) {
            int kind = tag & ~NovaValue.TAG_ARRAY;
            int n = in.readInt();
            Class<?> component = component(kind);
            if (component == null) {
                throw new IOException("unknown kind " + Integer.toHexString(tag));
            }
            Object array = Array.newInstance(component, n);
            for (int i = 0; i < n; i++) {
                Array.set(array, i, readValue(in, kind));
            }
            return array;
        }
        switch (tag) {
            case NovaValue.TAG_BOOL: return in.readByte() != 0;
            case NovaValue.TAG_U32: return in.readInt();
            case NovaValue.TAG_U64: return in.readLong();
            case NovaValue.TAG_STRING: return readString(in);
            case NovaValue.TAG_MESSAGE: return new Message(readBytes(in));
            case NovaValue.TAG_ADDR6:
            case NovaValue.TAG_RAW: return readBytes(in);
            default: throw new IOException("unknown kind " + Integer.toHexString(tag));
        }
    }

    /** The Java type of one value of the kind, null for no kind. */
    static Class<?> component(int kind) {
        switch (kind) {
            case NovaValue.TAG_BOOL: return boolean.class;
            case NovaValue.TAG_U32: return int.class;
            case NovaValue.TAG_U64: return long.class;
            case NovaValue.TAG_STRING: return String.class;
            case NovaValue.TAG_MESSAGE: return Message.class;
            case NovaValue.TAG_ADDR6:
            case NovaValue.TAG_RAW: return byte[].class;
            default: return null;
        }
    }

    private void read(DataInputStream in) throws IOException {
        int sections = in.readUnsignedByte();
        replyExpected = (sections & REPLY_EXPECTED) != 0;
        if ((sections & HEADER) != 0) {
            type = in.readInt();
            index = in.readInt();
            path = new int[in.readInt()];
            for (int i = 0; i < path.length; i++) {
                path[i] = in.readInt();
            }
        }
        if ((sections & MESSAGE_ID) != 0) {
            messageId = in.readInt();
        }
        if ((sections & ERROR) != 0) {
            setError(in.readInt(), readString(in));
        }
        for (int n = in.readInt(); n > 0; n--) {
            int code = in.readInt();
            int tag = in.readInt();
            addField(new MsgField(NovaValue.of(code, tag), readValue(in, tag)));
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * Makes a message built here, or one received and edited, ready to go out as a request: the
     * router is asked to reply, and no error state of an earlier reply is carried along.
     */
    public void prepareToSend() {
        replyExpected = true;
        error = false;
        errorCode = 0;
        errorMessage = null;
    }
}
