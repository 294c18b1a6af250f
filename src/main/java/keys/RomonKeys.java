package keys;

import app.codes.AttributeKeys;
import app.codes.NovaValue;

/**
 * Fields of the router's RoMON replies: ENABLED in the reply about RoMON itself (path 127,2),
 * the others in each neighbour object a RoMON discovery lists (path 127,4). Codes in NovaValue's
 * scheme; a neighbour's identity and description are the fields a saved router keeps them in.
 */
public final class RomonKeys {

    private RomonKeys() {
    }

    /** Whether RoMON is enabled on the router. */
    public static final NovaValue.BoolValue ENABLED = new NovaValue.BoolValue(0xFE00B0);
    /** The neighbour's RoMON id, a MAC address as its 6 bytes. */
    public static final NovaValue.RawValue ADDRESS = new NovaValue.RawValue(0xFE06B0);
    public static final NovaValue.StringValue IDENTITY = AttributeKeys.IDENTITY;
    public static final NovaValue.StringValue DESCRIPTION = AttributeKeys.DESCRIPTION;
}
