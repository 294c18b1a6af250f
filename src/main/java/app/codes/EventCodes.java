package app.codes;

/**
 * Readings of an LTE interface as the router reports them on a poll of the interface (path 20,0):
 * signal readings in dBm or dB (RSRQ and SINR in tenths of a dB on newer firmware), the cell
 * (channel, tower id, location area) and what the modem tells of the network and the SIM.
 */
public final class EventCodes {

    private EventCodes() {
    }

    public static final NovaValue.U32Value RSSI = new NovaValue.U32Value(0x50);
    public static final NovaValue.U32Value RSRP = new NovaValue.U32Value(0x51);
    public static final NovaValue.U32Value RSRQ = new NovaValue.U32Value(0x52);
    public static final NovaValue.U32Value SINR = new NovaValue.U32Value(0x53);
    public static final NovaValue.U32Value SIGNAL = new NovaValue.U32Value(0x54);
    public static final NovaValue.U32Value LEVEL = new NovaValue.U32Value(0x55);
    public static final NovaValue.U32Value CHANNEL = new NovaValue.U32Value(0x56);
    public static final NovaValue.U32Value TOWER = new NovaValue.U32Value(0x57);
    public static final NovaValue.U32Value LOCATION = new NovaValue.U32Value(0x58);
    /** The access technology, e.g. "LTE", "5G", "3G". */
    public static final NovaValue.StringValue DATA_CLASS = new NovaValue.StringValue(0x59);
    /** The access technology as older modems name it, read when DATA_CLASS is absent. */
    public static final NovaValue.StringValue DATA_CLASS_FALLBACK = new NovaValue.StringValue(0x5A);
    public static final NovaValue.StringValue PIN_STATUS = new NovaValue.StringValue(0x5B);
    public static final NovaValue.StringValue OPERATOR = new NovaValue.StringValue(0x5C);
    /** LEVEL and RSRQ of the 5G cell, when the modem has one. */
    public static final NovaValue.U32Value LEVEL_5G = new NovaValue.U32Value(0x60);
    public static final NovaValue.U32Value QUALITY_5G = new NovaValue.U32Value(0x61);
    /** The LTE band in use, e.g. "B3". */
    public static final NovaValue.StringValue LTE_BAND = new NovaValue.StringValue(0x62);
}
