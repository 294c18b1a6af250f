package app.codes;

/**
 * Attributes of the router's eSIM service (paths 20,61 and 20,128): the fields of a profile, of a
 * profile download request and of its replies. Codes in NovaValue's scheme; within one message no
 * two share a code.
 */
public abstract class AttributeCodes {

    public abstract static class ValueCodes {
        /** A profile's name, and the new name of a rename */
        public static final NovaValue.StringValue NAME = new NovaValue.StringValue(1);
        public static final NovaValue.StringValue NICKNAME = new NovaValue.StringValue(2);
        public static final NovaValue.StringValue SPN = new NovaValue.StringValue(3);
        public static final NovaValue.StringValue ICCID = new NovaValue.StringValue(4);
        /** Set on the profile in use */
        public static final NovaValue.BoolValue ACTIVE = new NovaValue.BoolValue(5);
        /** A download request: the activation code, and its two switches */
        public static final NovaValue.StringValue LOGIN = new NovaValue.StringValue(6);
        public static final NovaValue.BoolValue DARK_MODE = new NovaValue.BoolValue(7);
        public static final NovaValue.BoolValue NOTIFICATIONS = new NovaValue.BoolValue(8);
        /** A host reply: the ids of the hosts to relay, and their names at the same index */
        public static final NovaValue.U32ArrayValue ID_LIST = new NovaValue.U32ArrayValue(9);
        public static final NovaValue.StringArrayValue DNS_NAMES = new NovaValue.StringArrayValue(10);
        /** A relay request and its reply: the host, and the bytes going to or coming from it */
        public static final NovaValue.U32Value HOST_ID = new NovaValue.U32Value(11);
        public static final NovaValue.RawValue HOST_DATA = new NovaValue.RawValue(12);
    }
}
