/*
 * Groups typed code constants in blocks, where a formula gives 100 times a group number plus an
 * item number, e.g. 100 * 31 + 10 = 3110. Other blocks use small plain numbers. Values repeat
 * across blocks, since 2, 4, 6 and 20 each appear more than once, so a constant is identified by
 * its field and type, not by its value.
 */
package app.codes;

public abstract class CodeTableC {
    public static final NovaValue.Limit code01 = new NovaValue.Limit(1);
    public static final NovaValue.Count code02 = new NovaValue.Count(2);
    public static final NovaValue.Index code03 = new NovaValue.Index(6);
    public static final NovaValue.Count code04 = new NovaValue.Count(22);
    public static final NovaValue.Index code05 = new NovaValue.Index(100 * 20 + 1);
    /**
     * Literals with a leading zero, such as 02, 04 and 06 here, are octal in Java. They equal
     * their decimal digits only because each is below 8: 010 would mean 8, and 08 would not
     * compile.
     */
    public static final NovaValue.Index code06 = new NovaValue.Index(100 * 20 + 02);
    public static final NovaValue.Count code07 = new NovaValue.Count(100 * 20 + 3);
    public static final NovaValue.Index code08 = new NovaValue.Index(100 * 20 + 04);
    public static final NovaValue.Index code09 = new NovaValue.Index(100 * 23 + 06);
    public static final NovaValue.Index code10 = new NovaValue.Index(100 * 22 + 25);
    public static final NovaValue.Count code11 = new NovaValue.Count(2);
    public static final NovaValue.Count code12 = new NovaValue.Count(4);
    public static final NovaValue.Count code13 = new NovaValue.Count(21);
    public static final NovaValue.Offset code14 = new NovaValue.Offset(4);
    public static final NovaValue.Offset code15 = new NovaValue.Offset(5);

    /**
     * Group 31 uses items 0, 3 and 10, giving 3100, 3103 and 3110. Items must stay below 100, or
     * they would run into the next group's values.
     */
    public static final NovaValue.Index code16 = new NovaValue.Index(100 * 31 + 0);
    public static final NovaValue.Count code17 = new NovaValue.Count(100 * 31 + 3);
    public static final NovaValue.Index code18 = new NovaValue.Index(100 * 31 + 10);

    /**
     * 100 * 0 + n is just n, so these values match the small plain numbers elsewhere in the class.
     * For example, code20 (Index) and code12 (Count) are both 4.
     */
    public static final NovaValue.Index code19 = new NovaValue.Index(100 * 0 + 19);
    public static final NovaValue.Index code20 = new NovaValue.Index(100 * 0 + 4);
    public static final NovaValue.Index code21 = new NovaValue.Index(100 * 0 + 5);
    public static final NovaValue.Index code22 = new NovaValue.Index(100 * 0 + 6);
    public static final NovaValue.Index code23 = new NovaValue.Index(100 * 0 + 7);
    public static final NovaValue.Limit code24 = new NovaValue.Limit(100 * 0 + 10);
    public static final NovaValue.Index code25 = new NovaValue.Index(100 * 0 + 17);

    public static final NovaValue.Index code26 = new NovaValue.Index(3);
    public static final NovaValue.Index code27 = new NovaValue.Index(5);
    public static final NovaValue.Index code28 = new NovaValue.Index(6);
    public static final NovaValue.Index code29 = new NovaValue.Index(20);

    public static final NovaValue.Limit code30 = new NovaValue.Limit(1);
    public static final NovaValue.Index code31 = new NovaValue.Index(2);

    /**
     * The last block opens with 40, 151 and 161, then counts straight up from 1, with code35 to
     * code54 taking 1 through 20.
     */
    public static final NovaValue.Index code32 = new NovaValue.Index(40);
    public static final NovaValue.Ratio code33 = new NovaValue.Ratio(151);
    public static final NovaValue.Ratio code34 = new NovaValue.Ratio(161);
    public static final NovaValue.Limit code35 = new NovaValue.Limit(1);
    public static final NovaValue.Flag code36 = new NovaValue.Flag(2);
    public static final NovaValue.Flag code37 = new NovaValue.Flag(3);
    public static final NovaValue.Index code38 = new NovaValue.Index(4);
    public static final NovaValue.Count code39 = new NovaValue.Count(5);
    public static final NovaValue.Flag code40 = new NovaValue.Flag(6);
    public static final NovaValue.Index code41 = new NovaValue.Index(7);
    public static final NovaValue.Index code42 = new NovaValue.Index(8);
    public static final NovaValue.Index code43 = new NovaValue.Index(9);
    public static final NovaValue.Count code44 = new NovaValue.Count(10);
    public static final NovaValue.Index code45 = new NovaValue.Index(11);
    public static final NovaValue.Index code46 = new NovaValue.Index(12);
    public static final NovaValue.Index code47 = new NovaValue.Index(13);
    public static final NovaValue.Flag code48 = new NovaValue.Flag(14);
    public static final NovaValue.Index code49 = new NovaValue.Index(15);
    public static final NovaValue.Index code50 = new NovaValue.Index(16);
    public static final NovaValue.Count code51 = new NovaValue.Count(17);
    public static final NovaValue.Index code52 = new NovaValue.Index(18);
    public static final NovaValue.Index code53 = new NovaValue.Index(19);
    public static final NovaValue.Index code54 = new NovaValue.Index(20);

}
