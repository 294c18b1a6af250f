/*
 * Three codes share item 2 in groups 11, 20 and 30: 1102, 2002 and 3002.
 */
package app.codes;

public abstract class CodeTableE {
    public static final NovaValue.Index TRANSPORT_TYPE = new NovaValue.Index(11 * 100 + 2);
    public static final NovaValue.Flag HAS_TRANSPORT = new NovaValue.Flag(20 * 100 + 2);
    public static final NovaValue.Flag TRANSPORT_INVERTED = new NovaValue.Flag(30 * 100 + 2);

}
