package app.codes;

/** Attributes of a firewall filter rule. */
public abstract class FirewallFilterKeys {

    /** What the rule does with a matching packet; 0 accepts it. */
    public static final NovaValue.U32Value action = new NovaValue.U32Value(1);
    public static final NovaValue.StringValue chain = new NovaValue.StringValue(2);
    /** The destination port range, first and last port. */
    public static final NovaValue.U32ArrayValue dstPorts = new NovaValue.U32ArrayValue(3);
}
