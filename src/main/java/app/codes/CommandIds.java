/*
 * Holds shared constants that pair a NovaValue kind (Index, Count, Flag, Ratio or Offset) with a
 * numeric id, plus one NovaValue.StringValue taken from NovaValue.STD_NAME. Every field is public
 * static final and is set once when the class initializes, so callers read the constants directly
 * and nothing here holds per-instance state. Ids are reused across constants, sometimes with a
 * different kind. A constant's meaning therefore comes from its field together with its type, not
 * from the bare number.
 */
package app.codes;

/**
 * Declared abstract and holding only static fields, so it serves as a namespace and cannot be
 * instantiated directly.
 */
public abstract class CommandIds {

	/**
	 * COMMAND_1 through COMMAND_14 use ids between 7 and 44 out of order, and one number can recur
	 * under another kind: id 7 is an Index here and a Flag again for COMMAND_21.
	 */
	public static final NovaValue.Index COMMAND_1 = new NovaValue.Index(7);
	public static final NovaValue.Index COMMAND_2 = new NovaValue.Index(30);
	public static final NovaValue.Index COMMAND_3 = new NovaValue.Index(31);
	public static final NovaValue.Index COMMAND_4 = new NovaValue.Index(18);
	public static final NovaValue.Index COMMAND_5 = new NovaValue.Index(23);
	public static final NovaValue.Index COMMAND_6 = new NovaValue.Index(24);
	public static final NovaValue.Index COMMAND_7 = new NovaValue.Index(25);
	public static final NovaValue.Count COMMAND_8 = new NovaValue.Count(26);
	public static final NovaValue.Flag COMMAND_9 = new NovaValue.Flag(17);
	public static final NovaValue.Index COMMAND_10 = new NovaValue.Index(27);
	public static final NovaValue.Index COMMAND_11 = new NovaValue.Index(28);
	public static final NovaValue.Index COMMAND_12 = new NovaValue.Index(29);
	public static final NovaValue.Flag COMMAND_13 = new NovaValue.Flag(22);
	public static final NovaValue.Index COMMAND_14 = new NovaValue.Index(44);
	/**
	 * From COMMAND_15 the ids restart at 1 and mostly count upward (1 to 8, then 12 and 13). As a
	 * result, id 2 belongs to both COMMAND_16 and COMMAND_26, and a bare number does not identify
	 * a single constant.
	 */
	public static final NovaValue.Count COMMAND_15 = new NovaValue.Count(1);
	public static final NovaValue.Index COMMAND_16 = new NovaValue.Index(2);
	public static final NovaValue.Flag COMMAND_17 = new NovaValue.Flag(3);
	public static final NovaValue.Index COMMAND_18 = new NovaValue.Index(4);
	public static final NovaValue.Index COMMAND_19 = new NovaValue.Index(5);
	public static final NovaValue.Index COMMAND_20 = new NovaValue.Index(6);
	public static final NovaValue.Flag COMMAND_21 = new NovaValue.Flag(7);
	public static final NovaValue.Index COMMAND_22 = new NovaValue.Index(8);
	public static final NovaValue.Count COMMAND_23 = new NovaValue.Count(12);
	public static final NovaValue.Count COMMAND_24 = new NovaValue.Count(13);
	/**
	 * COMMAND_25 to COMMAND_36 cover ids 1 to 12 in declaration order, all as Index except
	 * COMMAND_28, which is a Count.
	 */
	public static final NovaValue.Index COMMAND_25 = new NovaValue.Index(1);
	public static final NovaValue.Index COMMAND_26 = new NovaValue.Index(2);
	public static final NovaValue.Index COMMAND_27 = new NovaValue.Index(3);
	public static final NovaValue.Count COMMAND_28 = new NovaValue.Count(4);
	public static final NovaValue.Index COMMAND_29 = new NovaValue.Index(5);
	public static final NovaValue.Index COMMAND_30 = new NovaValue.Index(6);
	public static final NovaValue.Index COMMAND_31 = new NovaValue.Index(7);
	public static final NovaValue.Index COMMAND_32 = new NovaValue.Index(8);
	public static final NovaValue.Index COMMAND_33 = new NovaValue.Index(9);
	public static final NovaValue.Index COMMAND_34 = new NovaValue.Index(10);
	public static final NovaValue.Index COMMAND_35 = new NovaValue.Index(11);
	public static final NovaValue.Index COMMAND_36 = new NovaValue.Index(12);
	/**
	 * The two Ratio ids run 20 then 19, against declaration order. COMMAND_39 through COMMAND_55
	 * then step through ids 22 to 38 one at a time. Within that run, COMMAND_51 at 34 is the only
	 * Offset in this class.
	 */
	public static final NovaValue.Ratio COMMAND_37 = new NovaValue.Ratio(20);
	public static final NovaValue.Ratio COMMAND_38 = new NovaValue.Ratio(19);
	public static final NovaValue.Count COMMAND_39 = new NovaValue.Count(22);
	public static final NovaValue.Index COMMAND_40 = new NovaValue.Index(23);
	public static final NovaValue.Index COMMAND_41 = new NovaValue.Index(24);
	public static final NovaValue.Count COMMAND_42 = new NovaValue.Count(25);
	public static final NovaValue.Count COMMAND_43 = new NovaValue.Count(26);
	public static final NovaValue.Count COMMAND_44 = new NovaValue.Count(27);
	public static final NovaValue.Index COMMAND_45 = new NovaValue.Index(28);
	public static final NovaValue.Index COMMAND_46 = new NovaValue.Index(29);
	public static final NovaValue.Index COMMAND_47 = new NovaValue.Index(30);
	public static final NovaValue.Index COMMAND_48 = new NovaValue.Index(31);
	public static final NovaValue.Index COMMAND_49 = new NovaValue.Index(32);
	public static final NovaValue.Index COMMAND_50 = new NovaValue.Index(33);
	/**
	 * The Ratio constants take 40 to 43, while COMMAND_60 holds 39, so in the source id 39 appears
	 * after 43. COMMAND_61 reuses 44, which COMMAND_14 also holds as an Index.
	 */
	public static final NovaValue.Offset COMMAND_51 = new NovaValue.Offset(34);
	public static final NovaValue.Index COMMAND_52 = new NovaValue.Index(35);
	public static final NovaValue.Index COMMAND_53 = new NovaValue.Index(36);
	public static final NovaValue.Index COMMAND_54 = new NovaValue.Index(37);
	public static final NovaValue.Index COMMAND_55 = new NovaValue.Index(38);
	public static final NovaValue.Ratio COMMAND_56 = new NovaValue.Ratio(40);
	public static final NovaValue.Ratio COMMAND_57 = new NovaValue.Ratio(41);
	public static final NovaValue.Ratio COMMAND_58 = new NovaValue.Ratio(42);
	public static final NovaValue.Ratio COMMAND_59 = new NovaValue.Ratio(43);
	public static final NovaValue.Count COMMAND_60 = new NovaValue.Count(39);
	public static final NovaValue.Count COMMAND_61 = new NovaValue.Count(44);
	/**
	 * The remaining COMMAND_ constants form short runs that each restart at 1: ids 1 to 5, then 1,
	 * then 1 to 3, then 1 to 3, then 1, then 1.
	 */
	public static final NovaValue.Flag COMMAND_62 = new NovaValue.Flag(1);
	public static final NovaValue.Flag COMMAND_63 = new NovaValue.Flag(2);
	public static final NovaValue.Flag COMMAND_64 = new NovaValue.Flag(3);
	public static final NovaValue.Flag COMMAND_65 = new NovaValue.Flag(4);
	public static final NovaValue.Count COMMAND_66 = new NovaValue.Count(5);
	public static final NovaValue.Count COMMAND_67 = new NovaValue.Count(1);
	public static final NovaValue.Flag COMMAND_68 = new NovaValue.Flag(1);
	public static final NovaValue.Count COMMAND_69 = new NovaValue.Count(2);
	public static final NovaValue.Count COMMAND_70 = new NovaValue.Count(3);
	public static final NovaValue.Index COMMAND_71 = new NovaValue.Index(1);
	public static final NovaValue.Index COMMAND_72 = new NovaValue.Index(2);
	public static final NovaValue.Index COMMAND_73 = new NovaValue.Index(3);
	public static final NovaValue.Flag COMMAND_74 = new NovaValue.Flag(1);
	public static final NovaValue.Index COMMAND_75 = new NovaValue.Index(1);

	/**
	 * The router's resources (path 24,2), which ConnectionService polls: uptime in seconds,
	 * memory in KiB, CPU load in percent, the version and the board's display name.
	 */
	public static final NovaValue.Index UPTIME = new NovaValue.Index(1);
	/**
	 * VERSION and DISPLAY_NAME are Count constants, while the numeric readings around them are
	 * Index. Together the six take ids 1 to 6 in declaration order.
	 */
	public static final NovaValue.Count VERSION = new NovaValue.Count(2);
	public static final NovaValue.Index USED_MEMORY = new NovaValue.Index(3);
	public static final NovaValue.Index TOTAL_MEMORY = new NovaValue.Index(4);
	public static final NovaValue.Index CPU_LOAD = new NovaValue.Index(5);
	public static final NovaValue.Count DISPLAY_NAME = new NovaValue.Count(6);

	/**
	 * The name of the file a command writes (the support output's "name" input), which the
	 * command's form holds under the object name id.
	 */
	public static final NovaValue.StringValue fileName = NovaValue.STD_NAME;
}
