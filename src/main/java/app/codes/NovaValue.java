package app.codes;

/**
 * An attribute id of a router message: an int code and the kind of value it carries. Two ids are
 * equal when code and kind are equal, whatever subclass built them, so an id can key a map.
 * The kind tag keeps the array flag in bit 31 and the kind number in bits 27-30; a plain
 * NovaValue has no kind (tag -1) and counts as invalid.
 */
public class NovaValue {

    public static final int NO_KIND = -1;
    public static final int TAG_BOOL = 0;
    public static final int TAG_U32 = 1 << 27;
    public static final int TAG_U64 = 2 << 27;
    public static final int TAG_ADDR6 = 3 << 27;
    public static final int TAG_STRING = 4 << 27;
    public static final int TAG_MESSAGE = 5 << 27;
    public static final int TAG_RAW = 6 << 27;
    public static final int TAG_ARRAY = 1 << 31;

    /** Comparison operators of a query filter, sent by their ordinal. */
    public enum CompareOp { OP_EQ }

    /*
     * Standard attributes. Their code is 0xFE0000 + (kind number << 8) + n, kind numbers as in
     * the tag (array kinds + 8), so no two of them share a code within one message.
     */
    public static final StringValue STD_NAME = new StringValue(0xFE04F0);
    public static final StringValue STD_DESCR = new StringValue(0xFE04F1);
    public static final MessageValue STD_FILTER = new MessageValue(0xFE05F0);
    /** The objects of a listing reply or of a change notification. */
    public static final MessageArrayValue STD_OBJECTS = new MessageArrayValue(0xFE0DF0);
    public static final MessageArrayValue FILTER_MSGARRAY_ATTR_INDEX = new MessageArrayValue(0xFE0DF1);
    public static final U32Value REQUEST_FLAGS = new U32Value(0xFE01F0);
    /** Paging: how many objects the listing has passed (request) or the next one (reply). */
    public static final U32Value NUMBER_U32_ATTRIBUTE_INDEX = new U32Value(0xFE01F1);
    /** Paging: the id of the last object sent; a request carrying it continues after it. */
    public static final U32Value CURRENT_MESSAGE_ID = new U32Value(0xFE01F2);
    public static final U32Value SEEN_UINT_32_DIFF = new U32Value(0xFE01F3);
    /** In a change notification, 0 for an added or changed object, else a removed one. */
    public static final U32Value DYNAMIC_U32_ATTRIBUTE_INDEX = new U32Value(0xFE01F4);
    public static final U32Value INDEX_U32_ATTRIBUTE_INDEX = new U32Value(0xFE01F5);

    public static final BoolValue BOOL_ATTR_1 = new BoolValue(0xFE0001);
    /** "dynamic" */
    public static final BoolValue BOOL_ATTR_2 = new BoolValue(0xFE0002);
    /** "invalid" */
    public static final BoolValue BOOL_ATTR_3 = new BoolValue(0xFE0003);
    /** "enable" (set when disabled) */
    public static final BoolValue BOOL_ATTR_4 = new BoolValue(0xFE0004);
    public static final BoolValue BOOL_ATTR_5 = new BoolValue(0xFE0005);
    /** "preset" */
    public static final BoolValue BOOL_ATTR_6 = new BoolValue(0xFE0006);
    /** In a reboot status reply: the reboot ended with its outcome to show */
    public static final BoolValue STATUS_FLAG = new BoolValue(0xFE0007);
    public static final U32Value U32_ATTR_1 = new U32Value(0xFE0101);
    public static final U32Value U32_ATTR_10 = new U32Value(0xFE010A);
    /** The object's id */
    public static final U32Value U32_ATTR_11 = new U32Value(0xFE010B);
    public static final U32Value U32_ATTR_20 = new U32Value(0xFE0114);
    /** A filter's compare operation, a {@link CompareOp} ordinal */
    public static final U32Value U32_ATTR_22 = new U32Value(0xFE0116);
    /** "comment" */
    public static final StringValue STRING_ATTR_3 = new StringValue(0xFE0403);
    public static final StringValue STRING_ATTR_4 = new StringValue(0xFE0404);
    public static final StringValue STRING_CODE_101 = new StringValue(0xFE0465);
    public static final MessageValue MESSAGE_ATTR_5 = new MessageValue(0xFE0505);
    public static final MessageValue MESSAGE_ATTR_6 = new MessageValue(0xFE0506);
    public static final MessageValue MESSAGE_ATTR_8 = new MessageValue(0xFE0508);
    public static final U32ArrayValue U32ARRAY_ATTR_3 = new U32ArrayValue(0xFE0903);
    public static final U32ArrayValue U32ARRAY_ATTR_4 = new U32ArrayValue(0xFE0904);
    /** "about" */
    public static final StringArrayValue STRINGARRAY_ATTR_2 = new StringArrayValue(0xFE0C02);

    private static final String KIND_LETTERS = "buqasmr";
    private static final NovaValue INVALID = new NovaValue(0);

    private final int code;
    private final int tag;

    public NovaValue(int code) {
        this(code, NO_KIND);
    }

    protected NovaValue(int code, int tag) {
        this.code = code;
        this.tag = tag;
    }

    /**
     * Reads an id written as a kind letter and a hex code, e.g. "u1A", as
     * ConfigParser.MapReader.parseId does; after a letter of no kind the code is decimal.
     */
    public NovaValue(String id) {
        this(tagOf(id.charAt(0)) == NO_KIND ? Integer.parseInt(id.substring(1))
                : (int) Long.parseLong(id.substring(1), 16), tagOf(id.charAt(0)));
    }

    /** The kind of a kind letter: b u q a s m r, upper case for arrays ('B' is bool too). */
    public static int tagOf(char letter) {
        int kind = KIND_LETTERS.indexOf(Character.toLowerCase(letter));
        if (kind < 0 || letter == 'B') {
            return kind < 0 ? NO_KIND : TAG_BOOL;
        }
        return (kind << 27) | (Character.isUpperCase(letter) ? TAG_ARRAY : 0);
    }

    /** The id of the given code and kind, built as its kind class. */
    public static NovaValue of(int code, int tag) {
        switch (tag) {
            case TAG_BOOL: return new BoolValue(code);
            case TAG_U32: return new U32Value(code);
            case TAG_U64: return new U64Value(code);
            case TAG_ADDR6: return new Addr6Value(code);
            case TAG_STRING: return new StringValue(code);
            case TAG_MESSAGE: return new MessageValue(code);
            case TAG_RAW: return new RawValue(code);
            case TAG_ARRAY | TAG_BOOL: return new BoolArrayValue(code);
            case TAG_ARRAY | TAG_U32: return new U32ArrayValue(code);
            case TAG_ARRAY | TAG_U64: return new U64ArrayValue(code);
            case TAG_ARRAY | TAG_ADDR6: return new Addr6ArrayValue(code);
            case TAG_ARRAY | TAG_STRING: return new StringArrayValue(code);
            case TAG_ARRAY | TAG_MESSAGE: return new MessageArrayValue(code);
            case TAG_ARRAY | TAG_RAW: return new RawArrayValue(code);
            default: return new NovaValue(code, tag);
        }
    }

    /** The id that names no attribute. */
    public static NovaValue invalidValue() {
        return INVALID;
    }

    public int getEncoded() {
        return code;
    }

    public int getTag() {
        return tag;
    }

    public boolean isInvalid() {
        return tag == NO_KIND;
    }

    public boolean isValid() {
        return !isInvalid();
    }

    public boolean isInteger() {
        return tag == TAG_U32 || tag == TAG_U64;
    }

    public boolean isBoolean() {
        return tag == TAG_BOOL;
    }

    public boolean isString() {
        return tag == TAG_STRING;
    }

    public boolean isMessage() {
        return tag == TAG_MESSAGE;
    }

    public boolean isBoolArray() {
        return tag == (TAG_ARRAY | TAG_BOOL);
    }

    public boolean isStringArray() {
        return tag == (TAG_ARRAY | TAG_STRING);
    }

    public boolean isMessageArray() {
        return tag == (TAG_ARRAY | TAG_MESSAGE);
    }

    public boolean isU32Array() {
        return tag == (TAG_ARRAY | TAG_U32);
    }

    public boolean isU64Array() {
        return tag == (TAG_ARRAY | TAG_U64);
    }

    public boolean isAddr6Array() {
        return tag == (TAG_ARRAY | TAG_ADDR6);
    }

    public boolean isRawArray() {
        return tag == (TAG_ARRAY | TAG_RAW);
    }

    public boolean equalsValue(NovaValue other) {
        return other != null && other.code == code && other.tag == tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NovaValue && equalsValue((NovaValue) o);
    }

    @Override
    public int hashCode() {
        return code * 31 + tag;
    }

    @Override
    public String toString() {
        if (tag == NO_KIND) {
            return "?" + code;
        }
        char letter = KIND_LETTERS.charAt((tag >>> 27) & 15);
        return (tag < 0 ? Character.toUpperCase(letter) : letter) + Integer.toHexString(code);
    }

    public static class BoolValue extends NovaValue {
        public BoolValue(int code) { super(code, TAG_BOOL); }
    }

    public static class U32Value extends NovaValue {
        public U32Value(int code) { super(code, TAG_U32); }
    }

    public static class U64Value extends NovaValue {
        public U64Value(int code) { super(code, TAG_U64); }
    }

    public static class Addr6Value extends NovaValue {
        public Addr6Value(int code) { super(code, TAG_ADDR6); }
    }

    public static class StringValue extends NovaValue {
        public StringValue(int code) { super(code, TAG_STRING); }
    }

    public static class MessageValue extends NovaValue {
        public MessageValue(int code) { super(code, TAG_MESSAGE); }
    }

    public static class RawValue extends NovaValue {
        public RawValue(int code) { super(code, TAG_RAW); }
    }

    public static class BoolArrayValue extends NovaValue {
        public BoolArrayValue(int code) { super(code, TAG_ARRAY | TAG_BOOL); }
    }

    public static class U32ArrayValue extends NovaValue {
        public U32ArrayValue(int code) { super(code, TAG_ARRAY | TAG_U32); }
    }

    public static class U64ArrayValue extends NovaValue {
        public U64ArrayValue(int code) { super(code, TAG_ARRAY | TAG_U64); }
    }

    public static class Addr6ArrayValue extends NovaValue {
        public Addr6ArrayValue(int code) { super(code, TAG_ARRAY | TAG_ADDR6); }
    }

    public static class StringArrayValue extends NovaValue {
        public StringArrayValue(int code) { super(code, TAG_ARRAY | TAG_STRING); }
    }

    public static class MessageArrayValue extends NovaValue {
        public MessageArrayValue(int code) { super(code, TAG_ARRAY | TAG_MESSAGE); }
    }

    public static class RawArrayValue extends NovaValue {
        public RawArrayValue(int code) { super(code, TAG_ARRAY | TAG_RAW); }
    }

    /*
     * The code tables name the kinds otherwise. Usage settles Index, Count, Flag, Limit and Ratio
     * (a Count is read as a StringValue, a Limit holds MAC bytes); the other six take the six
     * kinds left over.
     */
    public static class Index extends U32Value {
        public Index(int code) { super(code); }
    }

    public static class Count extends StringValue {
        public Count(int code) { super(code); }
    }

    public static class Flag extends BoolValue {
        public Flag(int code) { super(code); }
    }

    public static class Limit extends RawValue {
        public Limit(int code) { super(code); }
    }

    public static class Ratio extends U64Value {
        public Ratio(int code) { super(code); }
    }

    public static class Code extends Addr6Value {
        public Code(int code) { super(code); }
    }

    public static class Enum extends U32ArrayValue {
        public Enum(int code) { super(code); }
    }

    public static class Offset extends StringArrayValue {
        public Offset(int code) { super(code); }
    }

    public static class Span extends Addr6ArrayValue {
        public Span(int code) { super(code); }
    }

    public static class Wide extends U64ArrayValue {
        public Wide(int code) { super(code); }
    }

    public static class Mask extends BoolArrayValue {
        public Mask(int code) { super(code); }
    }
}
