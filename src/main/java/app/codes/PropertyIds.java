package app.codes;

/** Attributes of a file or folder object, and the value of a query filter. */
public abstract class PropertyIds {

    public static final NovaValue.StringValue PATH = new NovaValue.StringValue(1);
    public static final NovaValue.StringValue BASENAME = new NovaValue.StringValue(2);
    public static final NovaValue.U32Value TYPE = new NovaValue.U32Value(3);
    public static final NovaValue.StringValue TYPE_TEXT = new NovaValue.StringValue(4);
    public static final NovaValue.U32Value SIZE = new NovaValue.U32Value(5);
    /** Seconds since the epoch */
    public static final NovaValue.U32Value TIME = new NovaValue.U32Value(6);
    public static final NovaValue.U32Value PARENT_ID = new NovaValue.U32Value(7);
    /** The message a filter compares with, beside its {@link NovaValue#U32_ATTR_22} operation. */
    public static final NovaValue.MessageValue COMPARE_VALUE = new NovaValue.MessageValue(0xFE05F1);
}
