package app.codes;

/**
 * Fields of the router's cellular service (path 0x14): its eSIM profiles, the SIM slot and link
 * selection, and the provisioning session's settings and hosts. Codes 0x70 on, apart from the
 * other tables' fields.
 */
public final class AttributeCodes {

    private AttributeCodes() {
    }

    /** What a profile and the provisioning session carry. */
    public static final class ValueCodes {

        private ValueCodes() {
        }

        public static final NovaValue.StringValue NAME = new NovaValue.StringValue(0x70);
        public static final NovaValue.StringValue NICKNAME = new NovaValue.StringValue(0x71);
        /** The service provider's name. */
        public static final NovaValue.StringValue SPN = new NovaValue.StringValue(0x72);
        public static final NovaValue.StringValue ICCID = new NovaValue.StringValue(0x73);
        /** The account the provisioning session logs in with. */
        public static final NovaValue.StringValue LOGIN = new NovaValue.StringValue(0x74);
        /** The profile in use. */
        public static final NovaValue.BoolValue ACTIVE = new NovaValue.BoolValue(0x75);
        public static final NovaValue.BoolValue DARK_MODE = new NovaValue.BoolValue(0x76);
        public static final NovaValue.BoolValue NOTIFICATIONS = new NovaValue.BoolValue(0x77);
        /** The ids of the hosts the session relays to, paired by index with DNS_NAMES. */
        public static final NovaValue.U32ArrayValue ID_LIST = new NovaValue.U32ArrayValue(0x78);
        public static final NovaValue.StringArrayValue DNS_NAMES = new NovaValue.StringArrayValue(0x79);
    }

    /** The modem's selections, by the index of the chosen entry. */
    public static final class RangeCodes {

        private RangeCodes() {
        }

        public static final NovaValue.U32Value SIM_SLOT = new NovaValue.U32Value(0x7A);
        public static final NovaValue.U32Value SIM_LINK = new NovaValue.U32Value(0x7B);
    }
}
