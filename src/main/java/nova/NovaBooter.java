package nova;

import app.codes.NovaValue;

/**
 * Fields of the router's firmware reply (path 24,17): the firmware it runs and the one an upgrade
 * would install. Codes in NovaValue's scheme.
 */
public final class NovaBooter {

    private NovaBooter() {
    }

    public static final NovaValue.StringValue S_VERSION = new NovaValue.StringValue(1);
    public static final NovaValue.StringValue UPGRADE_FIRMWARE = new NovaValue.StringValue(2);
}
