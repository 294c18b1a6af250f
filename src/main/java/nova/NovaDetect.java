package nova;

import app.codes.NovaValue;

/**
 * Fields of the router's internet detection: STATUS in its settings (path 132,1), ROLE in each
 * interface's state (path 132,2), a {@link Role} ordinal. Codes in NovaValue's scheme.
 */
public final class NovaDetect {

    private NovaDetect() {
    }

    /** What detection found an interface to be, from no link up to a working internet uplink. */
    public enum Role { NO_LINK, LAN, WAN, INTERNET }

    /** 0x02000001 while detection is off. */
    public static final NovaValue.U32Value STATUS = new NovaValue.U32Value(1);
    public static final NovaValue.U32Value ROLE = new NovaValue.U32Value(2);
}
