package app.codes;

/** Attributes of an L2TP client interface. */
public abstract class L2tpClientKeys {

    public static final NovaValue.U32Value targetV6 = new NovaValue.U32Value(1);
    public static final NovaValue.StringValue name = new NovaValue.StringValue(2);
}
