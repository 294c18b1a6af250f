/*
 * Typed code constants in two blocks: shifted-group values such as (2 << 12) + 4 = 8196, and small
 * plain numbers.
 */
package app.codes;

public abstract class CodeTableD {

    /**
     * These seven fields are not final, so any code can reassign them after class loading. The
     * values (2 << 12) + 4 and (1 << 12) + 4 are also those of CodeTableB.PASSPHRASE and SSID,
     * both Count as here.
     */
    public static NovaValue.Index code01 = new NovaValue.Index((2 << 12) + 1);
    public static NovaValue.Index code02 = new NovaValue.Index((2 << 12) + 2);
    public static NovaValue.Index code03 = new NovaValue.Index((2 << 12) + 3);
    public static NovaValue.Count code04 = new NovaValue.Count((2 << 12) + 4);
	public static NovaValue.Index code05 = new NovaValue.Index((1 << 12) + 1);
    public static NovaValue.Count code06 = new NovaValue.Count((1 << 12) + 4);
    public static NovaValue.Flag code07 = new NovaValue.Flag((1<< 12) + 5);

    public static final NovaValue.Limit  code08 = new NovaValue.Limit(1);
    public static final NovaValue.Index  code09 = new NovaValue.Index(2);
    public static final NovaValue.Index  code10 = new NovaValue.Index(5);
    public static final NovaValue.Ratio  code11 = new NovaValue.Ratio(10);
    public static final NovaValue.Ratio  code12 = new NovaValue.Ratio(12);
    public static final NovaValue.Count  code13 = new NovaValue.Count(13);
    public static final NovaValue.Count  code14 = new NovaValue.Count(14);
    public static final NovaValue.Count  code15 = new NovaValue.Count(15);
    /**
     * 36864 equals 9 << 12 with offset 0, written here as a plain decimal.
     */
    public static final NovaValue.Limit  code16 = new NovaValue.Limit(36864);
}
