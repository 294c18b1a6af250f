package nova;

import app.codes.NovaValue;

/**
 * Names of an interface object (path 20,0): UNAME the interface's own name (the field the home
 * reads names from), LNAME the name of the network it links to. Codes in NovaValue's scheme.
 */
public final class NovaDevice {

    private NovaDevice() {
    }

    public static final NovaValue.StringValue UNAME = new NovaValue.StringValue(0x10006);
    public static final NovaValue.StringValue LNAME = new NovaValue.StringValue(0x10007);
}
