package app.codes;

/**
 * Fields of the router's kid control menus: its devices (path 134,1: MAC, the user they belong
 * to) and its users (path 134,2: quiet, rate limited and paused states, the pause's length or end
 * in seconds, the rate limit, and per weekday, Monday to Sunday, the allowed ranges (TIME_) and
 * the blocked ranges (TRU_) as start,end pairs in seconds of the day). Names are the standard
 * name, the disabled flag the standard BOOL_ATTR_4.
 */
public abstract class NovaKc {

    public static final NovaValue.RawValue MAC = new NovaValue.RawValue(1);
    public static final NovaValue.U32Value USER_ID = new NovaValue.U32Value(2);
    public static final NovaValue.BoolValue QUIET = new NovaValue.BoolValue(3);
    public static final NovaValue.BoolValue RATE_LIMITED = new NovaValue.BoolValue(4);
    public static final NovaValue.BoolValue PAUSED = new NovaValue.BoolValue(5);
    public static final NovaValue.U32Value PAUSE_DURATION = new NovaValue.U32Value(6);
    public static final NovaValue.U32Value PAUSE_TILL = new NovaValue.U32Value(7);
    public static final NovaValue.StringValue RATE_LIMIT = new NovaValue.StringValue(8);
    public static final NovaValue.U32ArrayValue TIME_MON = new NovaValue.U32ArrayValue(9);
    public static final NovaValue.U32ArrayValue TIME_TUE = new NovaValue.U32ArrayValue(10);
    public static final NovaValue.U32ArrayValue TIME_WED = new NovaValue.U32ArrayValue(11);
    public static final NovaValue.U32ArrayValue TIME_THU = new NovaValue.U32ArrayValue(12);
    public static final NovaValue.U32ArrayValue TIME_FRI = new NovaValue.U32ArrayValue(13);
    public static final NovaValue.U32ArrayValue TIME_SAT = new NovaValue.U32ArrayValue(14);
    public static final NovaValue.U32ArrayValue TIME_SUN = new NovaValue.U32ArrayValue(15);
    public static final NovaValue.U32ArrayValue TRU_MON = new NovaValue.U32ArrayValue(16);
    public static final NovaValue.U32ArrayValue TRU_TUE = new NovaValue.U32ArrayValue(17);
    public static final NovaValue.U32ArrayValue TRU_WED = new NovaValue.U32ArrayValue(18);
    public static final NovaValue.U32ArrayValue TRU_THU = new NovaValue.U32ArrayValue(19);
    public static final NovaValue.U32ArrayValue TRU_FRI = new NovaValue.U32ArrayValue(20);
    public static final NovaValue.U32ArrayValue TRU_SAT = new NovaValue.U32ArrayValue(21);
    public static final NovaValue.U32ArrayValue TRU_SUN = new NovaValue.U32ArrayValue(22);
    /** Sent with a pause that has no end. */
    public static final NovaValue.BoolValue PAUSE_INDEF = new NovaValue.BoolValue(23);
}
