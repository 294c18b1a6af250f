package app.codes;

public abstract class CodeTableE {
    /**
     * Values are 1102, 2002 and 3002; 2002 also appears in CodeTableC.
     */
    public static final NovaValue.Index code01 = new NovaValue.Index(11 * 100 + 2);
    public static final NovaValue.Flag code02 = new NovaValue.Flag(20 * 100 + 2);
    public static final NovaValue.Flag code03 = new NovaValue.Flag(30 * 100 + 2);

}
