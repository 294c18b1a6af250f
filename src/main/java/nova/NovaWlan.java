package nova;

import app.codes.NovaValue;

/** Fields of a wireless interface object (path 20,0). Codes in NovaValue's scheme. */
public final class NovaWlan {

    private NovaWlan() {
    }

    /** 0 while no station is attached. */
    public static final NovaValue.U32Value STATE = new NovaValue.U32Value(0x10020);
    public static final NovaValue.StringValue SSID = new NovaValue.StringValue(0x10020);
    /** The number of guest links; the home lists interfaces with more of them first. */
    public static final NovaValue.U32Value PRIORITY = new NovaValue.U32Value(0x10021);
}
