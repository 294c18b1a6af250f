package app.codes;

/**
 * Fields of the router's objects beyond NovaValue's standard ones, which it inherits: the traffic
 * counters of an interface object (path 20,0), in bytes since it came up.
 */
public abstract class ObjectIds extends NovaValue {
    protected ObjectIds() {
        super(0);
    }

    public static final NovaValue.U64Value RX_BYTES = new NovaValue.U64Value(0x10030);
    public static final NovaValue.U64Value TX_BYTES = new NovaValue.U64Value(0x10031);
}
