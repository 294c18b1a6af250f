package nova;

import app.codes.NovaValue;

/**
 * Fields of the router's reboot status (path 24,24): STATE is 2 while the reboot runs, MESSAGE
 * tells how it goes. Codes in NovaValue's scheme.
 */
public final class NovaReboot {

    private NovaReboot() {
    }

    public static final NovaValue.U32Value STATE = new NovaValue.U32Value(3);
    public static final NovaValue.StringValue MESSAGE = new NovaValue.StringValue(3);
}
