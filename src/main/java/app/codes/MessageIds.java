/*
 * Holds constants that pair a NovaValue kind (Index, Flag, Mask, Limit, Count or RawArrayValue)
 * with an id. The ids restart at 1 several times, so the same number recurs under different
 * constants and kinds, and only the field itself names one entry. All fields are public static
 * final on an abstract class used as a namespace.
 */
package app.codes;

public abstract class MessageIds {

	/**
	 * MESSAGE_1 to MESSAGE_4 take ids 1 to 4, and MESSAGE_5 restarts the count at 1.
	 */
	public static final NovaValue.Index MESSAGE_1 = new NovaValue.Index(1);
	public static final NovaValue.Flag MESSAGE_2 = new NovaValue.Flag(2);
	public static final NovaValue.Index MESSAGE_3 = new NovaValue.Index(3);
	public static final NovaValue.Mask MESSAGE_4 = new NovaValue.Mask(4);
	public static final NovaValue.Flag MESSAGE_5 = new NovaValue.Flag(1);
	public static final NovaValue.Limit MESSAGE_6 = new NovaValue.Limit(2);
	public static final NovaValue.Mask MESSAGE_7 = new NovaValue.Mask(3);
	/**
	 * MESSAGE_8 stands alone at id 101, between two runs that each begin at 1.
	 */
	public static final NovaValue.Limit MESSAGE_8 = new NovaValue.Limit(101);
	/**
	 * MESSAGE_9 to MESSAGE_17 run through ids 1 to 9 and include MESSAGE_13 at 5, the only
	 * RawArrayValue in this class.
	 */
	public static final NovaValue.Limit MESSAGE_9 = new NovaValue.Limit(1);
	public static final NovaValue.Index MESSAGE_10 = new NovaValue.Index(2);
	public static final NovaValue.Index MESSAGE_11 = new NovaValue.Index(3);
	public static final NovaValue.Index MESSAGE_12 = new NovaValue.Index(4);
	public static final NovaValue.RawArrayValue MESSAGE_13 = new NovaValue.RawArrayValue(5);
	public static final NovaValue.Count MESSAGE_14 = new NovaValue.Count(6);
	public static final NovaValue.Count MESSAGE_15 = new NovaValue.Count(7);
	public static final NovaValue.Flag MESSAGE_16 = new NovaValue.Flag(8);
	public static final NovaValue.Count MESSAGE_17 = new NovaValue.Count(9);
	/**
	 * MESSAGE_18 and MESSAGE_19 are two separately constructed Limit objects that share id 1.
	 */
	public static final NovaValue.Limit MESSAGE_18 = new NovaValue.Limit(1);
	public static final NovaValue.Limit MESSAGE_19 = new NovaValue.Limit(1);
	public static final NovaValue.Index MESSAGE_20 = new NovaValue.Index(2);
	public static final NovaValue.Index MESSAGE_21 = new NovaValue.Index(3);
	public static final NovaValue.Index MESSAGE_22 = new NovaValue.Index(4);
	/**
	 * MESSAGE_23 to MESSAGE_32 run through ids 100 to 109. Id 109 is also ERROR_1's id in
	 * ErrorIds, where it is an Offset.
	 */
	public static final NovaValue.Index MESSAGE_23 = new NovaValue.Index(100);
	public static final NovaValue.Count MESSAGE_24 = new NovaValue.Count(101);
	public static final NovaValue.Index MESSAGE_25 = new NovaValue.Index(102);
	public static final NovaValue.Index MESSAGE_26 = new NovaValue.Index(103);
	public static final NovaValue.Index MESSAGE_27 = new NovaValue.Index(104);
	public static final NovaValue.Index MESSAGE_28 = new NovaValue.Index(105);
	public static final NovaValue.Index MESSAGE_29 = new NovaValue.Index(106);
	public static final NovaValue.Index MESSAGE_30 = new NovaValue.Index(107);
	public static final NovaValue.Count MESSAGE_31 = new NovaValue.Count(108);
	public static final NovaValue.Index MESSAGE_32 = new NovaValue.Index(109);
	/**
	 * The last two runs restart at 1: MESSAGE_33 to MESSAGE_38 take ids 1 to 6, and MESSAGE_39 to
	 * MESSAGE_41 take ids 1 to 3.
	 */
	public static final NovaValue.Index MESSAGE_33 = new NovaValue.Index(1);
	public static final NovaValue.Limit MESSAGE_34 = new NovaValue.Limit(2);
	public static final NovaValue.Index MESSAGE_35 = new NovaValue.Index(3);
	public static final NovaValue.Limit MESSAGE_36 = new NovaValue.Limit(4);
	public static final NovaValue.Flag MESSAGE_37 = new NovaValue.Flag(5);
	public static final NovaValue.Flag MESSAGE_38 = new NovaValue.Flag(6);
	public static final NovaValue.Index MESSAGE_39 = new NovaValue.Index(1);
	public static final NovaValue.Limit MESSAGE_40 = new NovaValue.Limit(2);
	public static final NovaValue.Index MESSAGE_41 = new NovaValue.Index(3);
}
