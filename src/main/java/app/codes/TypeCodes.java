package app.codes;

/**
 * Fields of a NAT rule (path 20,90, as NatRuleAdapter.NatRule reads and writes them) and the type
 * of an interface object (path 20,0). A rule's matchers follow the numbering of CodeTableE's: a
 * matcher n is on with flag 2000 + n, negated with flag 3000 + n, and holds its value at
 * 1100 + n (an end of a range at 1200 + n). Chain, action and destination ports are the fields a
 * filter rule has (FirewallFilterKeys).
 */
public abstract class TypeCodes {

    public static final NovaValue.StringValue CHAIN = FirewallFilterKeys.chain;
    /** What the rule does; 22 in the rules this screen makes. */
    public static final NovaValue.U32Value PORT = FirewallFilterKeys.action;

    /** Matcher 1: PORT_MIN to PORT_MAX, the interface id (the same twice for one interface). */
    public static final NovaValue.BoolValue IN_INTERFACE_SET = new NovaValue.BoolValue(2001);
    public static final NovaValue.BoolValue IN_INTERFACE_INVERTED = new NovaValue.BoolValue(3001);
    public static final NovaValue.U32Value PORT_MIN = new NovaValue.U32Value(1101);
    public static final NovaValue.U32Value PORT_MAX = new NovaValue.U32Value(1201);

    /** Matcher 3: the destination ports, first and last port of each range. */
    public static final NovaValue.BoolValue HAS_DST_PORT = new NovaValue.BoolValue(2003);
    public static final NovaValue.BoolValue DST_PORT_INVERTED = new NovaValue.BoolValue(3003);
    public static final NovaValue.U32ArrayValue DST_PORTS = FirewallFilterKeys.dstPorts;

    /** Matcher 4: ACTION, the IP protocol number (6 TCP, 17 UDP). */
    public static final NovaValue.BoolValue OUT_INTERFACE_SET = new NovaValue.BoolValue(2004);
    public static final NovaValue.BoolValue OUT_INTERFACE_INVERTED = new NovaValue.BoolValue(3004);
    public static final NovaValue.U32Value ACTION = new NovaValue.U32Value(1104);

    /** Matcher 5. */
    public static final NovaValue.BoolValue HAS_PROTOCOL = new NovaValue.BoolValue(2005);
    public static final NovaValue.BoolValue PROTOCOL_INVERTED = new NovaValue.BoolValue(3005);
    public static final NovaValue.U32Value RULE_PARAM = new NovaValue.U32Value(1105);

    /** The type of an interface object: 1 an Ethernet port, 58 a bridge (as RouterFragment reads it). */
    public static final NovaValue.U32Value TYPE = new NovaValue.U32Value(0x10001);
}
