package nova;

import app.codes.NovaValue;

/** The router's quick set: SETTINGS is the path element under 120, GUEST_SSID a field there. */
public final class NovaQs {

    private NovaQs() {
    }

    public static final int SETTINGS = 1;
    public static final NovaValue.StringValue GUEST_SSID = new NovaValue.StringValue(0x20);
}
