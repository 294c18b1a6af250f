package app.codes;

/** Attributes of a scheduler entry. */
public abstract class ErrorCodes {

    /** The script the entry runs (its on-event text). */
    public static final NovaValue.StringValue CODE_301 = new NovaValue.StringValue(301);
}
