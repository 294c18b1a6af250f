package app.codes;

/**
 * Fields of a saved router as the launcher stores it (NeighborInfo.toBundle, read back by
 * NeighborInfo(Message) and MainActivity.reloadGroups): where it is, what it told of itself, and
 * the group it is filed under. Codes in NovaValue's scheme, 0xFE0000 + (kind number << 8) + n,
 * with n from 0xA0 on so they share no code with NovaValue's attributes.
 */
public final class AttributeKeys {

    private AttributeKeys() {
    }

    /** The address the router is reached at (IP, MAC or host name). */
    public static final NovaValue.StringValue ADDRESS = new NovaValue.StringValue(0xFE04A0);
    public static final NovaValue.StringValue IDENTITY = new NovaValue.StringValue(0xFE04A1);
    public static final NovaValue.StringValue VERSION = new NovaValue.StringValue(0xFE04A2);
    public static final NovaValue.StringValue BOARD_NAME = new NovaValue.StringValue(0xFE04A3);
    public static final NovaValue.StringValue DESCRIPTION = new NovaValue.StringValue(0xFE04A4);
    /** The title of the router's group, "" when ungrouped. */
    public static final NovaValue.StringValue GROUP_TITLE = new NovaValue.StringValue(0xFE04A5);
    /** The id of the router's group, -1 when ungrouped. */
    public static final NovaValue.U32Value GROUP_ID = new NovaValue.U32Value(0xFE01A0);
}
