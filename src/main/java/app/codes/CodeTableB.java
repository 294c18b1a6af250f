/*
 * Holds more typed code constants, most built as a group number shifted left 12 bits plus a small
 * offset. For example, (12 << 12) + 15 = 49152 + 15 = 49167, so each group spans 4096 values.
 */
package app.codes;

public abstract class CodeTableB {

    /**
     * These two are plain decimals one apart, not written in the shifted form used below.
     */
    public static final NovaValue.Index code01 = new NovaValue.Index(30721);
    public static final NovaValue.Index code02 = new NovaValue.Index(30722);
    public static final NovaValue.Count SSID = new NovaValue.Count((1 << 12) + 4);
    public static final NovaValue.Count PASSPHRASE = new NovaValue.Count((2 << 12) + 4);
    public static final NovaValue.Limit code05 = new NovaValue.Limit((4 << 12) + 0);
    public static final NovaValue.Index code06 = new NovaValue.Index((4 << 12) + 2);
    public static final NovaValue.Limit code07 = new NovaValue.Limit((12 << 12) + 1);
    public static final NovaValue.Index code08 = new NovaValue.Index((12 << 12) + 2);
    public static final NovaValue.Index code09 = new NovaValue.Index((12 << 12) + 4);
    public static final NovaValue.Index code10 = new NovaValue.Index((12 << 12) + 7);
    public static final NovaValue.Ratio code11 = new NovaValue.Ratio((12 << 12) + 15);
    public static final NovaValue.Ratio code12 = new NovaValue.Ratio((12 << 12) + 16);
    /**
     * Group 7 follows group 12 in the file; field order has no effect on the computed value.
     */
    public static final NovaValue.MessageValue code13 = new NovaValue.MessageValue((7 << 12) + 3);

}
