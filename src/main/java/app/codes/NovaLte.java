package app.codes;

/**
 * Fields of an LTE interface (path 20,0) and of the APN profiles it can use (path 20,92). The
 * interface carries its ready flag, network mode mask (bit i for the mode of key i), SIM PIN and
 * the ids of its APN profiles; a profile carries its name (STD_NAME), APN, address mode and flags.
 */
public final class NovaLte {

    private NovaLte() {
    }

    /** The modem answered and its settings can be shown. */
    public static final NovaValue.BoolValue LTE_READY = new NovaValue.BoolValue(0x40);
    public static final NovaValue.U32Value NETWORK_MODE_MASK = new NovaValue.U32Value(0x41);
    public static final NovaValue.StringValue PIN = new NovaValue.StringValue(0x42);
    /** The ids of the APN profiles (path 20,92) the interface uses, the first one in effect. */
    public static final NovaValue.U32ArrayValue APNS = new NovaValue.U32ArrayValue(0x43);

    /** Fields of an APN profile (path 20,92). */
    public static final class APN {

        private APN() {
        }

        public static final NovaValue.StringValue APN_NAME = new NovaValue.StringValue(0x01);
        /** One of {@link AddressMode}. */
        public static final NovaValue.U32Value ADDRESS_MODE = new NovaValue.U32Value(0x02);
        public static final NovaValue.BoolValue IS_ENABLED = new NovaValue.BoolValue(0x03);
        public static final NovaValue.BoolValue IS_DEFAULT = new NovaValue.BoolValue(0x04);

        /** The IP types a profile asks the network for. */
        public static final class AddressMode {

            private AddressMode() {
            }

            public static final int IPT_IP4 = 0;
        }
    }
}
