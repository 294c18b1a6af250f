package app.codes;

/**
 * Fields of the wireless controller's menus: its access point settings (path 88,152), security
 * settings (path 88,150) and registered stations (path 88,156). Codes in NovaValue's scheme; a
 * station's address and byte counts are the codes its client list reads (CodeTableD).
 */
public final class NovaWlc {

    private NovaWlc() {
    }

    /** The index of the security settings an access point uses. */
    public static final NovaValue.U32Value CFG_SECCFG = new NovaValue.U32Value(1);
    public static final NovaValue.StringValue CFG_SSID = new NovaValue.StringValue(2);
    public static final NovaValue.BoolValue CFG_HIDESSID = new NovaValue.BoolValue(3);

    public static final NovaValue.U32Value SECCFG_AUTHTYPES = new NovaValue.U32Value(1);
    public static final NovaValue.U32Value SECCFG_UCASTCIPHERS = new NovaValue.U32Value(2);
    public static final NovaValue.U32Value SECCFG_GROUPCIPHERS = new NovaValue.U32Value(3);
    public static final NovaValue.StringValue SECCFG_PASSPHRASE = new NovaValue.StringValue(4);

    /** The name of the interface a station is registered on. */
    public static final NovaValue.StringValue STA_IFACE = new NovaValue.StringValue(3);
    public static final NovaValue.RawValue STA_ADDR = CodeTableD.code08;
    public static final NovaValue.U64Value STA_RX_B = CodeTableD.code11;
    public static final NovaValue.U64Value STA_TX_B = CodeTableD.code12;
}
