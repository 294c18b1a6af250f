package app.codes;

/**
 * Fields of the wireless menus. A scan entry carries its MAC (raw 1), signal (u32 6), frequency
 * (u32 8), flags (bool 7, 10, 11, 15, 16, 20, 21) and the network name below.
 */
public final class NovaWireless {

    private NovaWireless() {
    }

    /** The network name (SSID) a scan entry heard. */
    public static final NovaValue.StringValue SCAN_SSID = new NovaValue.StringValue(2);

    /** 0 when the interface offers no choice of frequency. */
    public static final NovaValue.U32Value CONFIG_STATUS = new NovaValue.U32Value(0x10030);
    /** The frequencies (MHz) an interface supports, in the reply to its info command (path 88,3). */
    public static final NovaValue.U32ArrayValue INFOCMD_FREQS = new NovaValue.U32ArrayValue(2);
}
