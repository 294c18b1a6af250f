/*
 * Defines shared code constants, each pairing an integer with a NovaValue subtype (Count, Index,
 * Enum, Flag, Limit, Code, and message and raw array kinds), so the kind stays with the number.
 * The fields are static, so callers read them as CodeTableA.codeNN without an instance, even
 * though the abstract class is itself a NovaValue. Numbering restarts several times down the list,
 * so the same integer is used by different constants, and only the field, not the number, tells
 * them apart.
 */
package app.codes;

public abstract class CodeTableA extends NovaValue {
    /**
     * Protected, so only subclasses can create an instance, and the NovaValue part of every such
     * instance is constructed with 0.
     */
    protected CodeTableA() {
        super(0);
    }

    /**
     * The first run is mostly ascending but not contiguous: 4, 14, 15, 19 to 21 and 32 to 37 are
     * skipped. Also, code06 takes 16 out of order, between code05 (6) and code07 (7).
     */
    public static final NovaValue.Count code01 = new NovaValue.Count(1);
    public static final NovaValue.Index code02 = new NovaValue.Index(2);
    public static final NovaValue.Count code03 = new NovaValue.Count(3);
    public static final NovaValue.Enum code04 = new NovaValue.Enum(5);
    public static final NovaValue.Enum code05 = new NovaValue.Enum(6);
    public static final NovaValue.MessageArrayValue code06 = new NovaValue.MessageArrayValue(16);
    public static final NovaValue.Index code07 = new NovaValue.Index(7);
    public static final NovaValue.Flag code08 = new NovaValue.Flag(8);
    public static final NovaValue.Limit code09 = new NovaValue.Limit(9);
    public static final NovaValue.Limit code10 = new NovaValue.Limit(10);
    public static final NovaValue.Index code11 = new NovaValue.Index(11);
    public static final NovaValue.Flag code12 = new NovaValue.Flag(12);
    public static final NovaValue.Count code13 = new NovaValue.Count(13);
    public static final NovaValue.Count code14 = new NovaValue.Count(17);
    public static final NovaValue.Index code15 = new NovaValue.Index(18);
    public static final NovaValue.Count code16 = new NovaValue.Count(22);
    public static final NovaValue.Code code17 = new NovaValue.Code(23);
    public static final NovaValue.Count code18 = new NovaValue.Count(24);
    public static final NovaValue.Limit code19 = new NovaValue.Limit(25);
    public static final NovaValue.Limit code20 = new NovaValue.Limit(26);
    public static final NovaValue.Count code21 = new NovaValue.Count(27);
    public static final NovaValue.Flag code22 = new NovaValue.Flag(28);
    public static final NovaValue.Count code23 = new NovaValue.Count(29);
    public static final NovaValue.Count code24 = new NovaValue.Count(30);
    public static final NovaValue.Index code25 = new NovaValue.Index(31);
    public static final NovaValue.Flag code26 = new NovaValue.Flag(38);
    /**
     * A second run restarts at 1 and reuses numbers already taken above. For example, 3 is both
     * code03 (Count) and code29 (Code), 16 is both code06 and code32, and 17 to 23 come back in
     * code33 to code39. A bare number is therefore ambiguous without its field.
     */
    public static final NovaValue.Enum code27 = new NovaValue.Enum(1);
    public static final NovaValue.Enum code28 = new NovaValue.Enum(2);
    public static final NovaValue.Code code29 = new NovaValue.Code(3);
    public static final NovaValue.Index code30 = new NovaValue.Index(4);
    public static final NovaValue.Index code31 = new NovaValue.Index(15);
    public static final NovaValue.Index code32 = new NovaValue.Index(16);
    public static final NovaValue.Count code33 = new NovaValue.Count(17);
    public static final NovaValue.Count code34 = new NovaValue.Count(18);
    public static final NovaValue.Flag code35 = new NovaValue.Flag(19);
    public static final NovaValue.Count code36 = new NovaValue.Count(20);
    public static final NovaValue.Count code37 = new NovaValue.Count(21);
    public static final NovaValue.Count code38 = new NovaValue.Count(22);
    public static final NovaValue.Count code39 = new NovaValue.Count(23);
    public static final NovaValue.Index code40 = new NovaValue.Index(39);
    public static final NovaValue.MessageValue code41 = new NovaValue.MessageValue(40);
    /**
     * Short runs restart at 1 again (code42 to code46, code47 to code49, code50 to code60, code61
     * to code62). Each run is consecutive, so code60 is 11 and code62 is 2.
     */
    public static final NovaValue.Count code42 = new NovaValue.Count(1);
    public static final NovaValue.Index code43 = new NovaValue.Index(2);
    public static final NovaValue.Index code44 = new NovaValue.Index(3);
    public static final NovaValue.Flag code45 = new NovaValue.Flag(4);
    public static final NovaValue.Index code46 = new NovaValue.Index(5);
    public static final NovaValue.Count code47 = new NovaValue.Count(1);
    public static final NovaValue.Count code48 = new NovaValue.Count(2);
    public static final NovaValue.Index code49 = new NovaValue.Index(3);
    public static final NovaValue.Index code50 = new NovaValue.Index(1);
    public static final NovaValue.Count code51 = new NovaValue.Count(2);
    public static final NovaValue.Enum code52 = new NovaValue.Enum(3);
    public static final NovaValue.Index code53 = new NovaValue.Index(4);
    public static final NovaValue.Flag code54 = new NovaValue.Flag(5);
    public static final NovaValue.Index code55 = new NovaValue.Index(6);
    public static final NovaValue.Code code56 = new NovaValue.Code(7);
    public static final NovaValue.Index code57 = new NovaValue.Index(8);
    public static final NovaValue.Limit code58 = new NovaValue.Limit(9);
    public static final NovaValue.Flag code59 = new NovaValue.Flag(10);
    public static final NovaValue.Limit code60 = new NovaValue.Limit(11);
    public static final NovaValue.RawArrayValue code61 = new NovaValue.RawArrayValue(1);
    public static final NovaValue.Count code62 = new NovaValue.Count(2);
}
