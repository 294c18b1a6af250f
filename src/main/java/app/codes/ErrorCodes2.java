package app.codes;

/**
 * Fields of a NAT rule (path 20,90), numbered as TypeCodes tells: where a destination NAT rule
 * sends what it matches, the address range (matcher 6, IPv4 addresses as ints) and the port range
 * (matcher 7).
 */
public abstract class ErrorCodes2 {

    public static final NovaValue.BoolValue HAS_SRC_PORT_RANGE = new NovaValue.BoolValue(2006);
    public static final NovaValue.U32Value SRC_PORT_START = new NovaValue.U32Value(1106);
    public static final NovaValue.U32Value SRC_PORT_END = new NovaValue.U32Value(1206);

    public static final NovaValue.BoolValue HAS_TO_PORT = new NovaValue.BoolValue(2007);
    public static final NovaValue.U32Value TO_PORT_START = new NovaValue.U32Value(1107);
    public static final NovaValue.U32Value TO_PORT_END = new NovaValue.U32Value(1207);
}
