/*
 * Holds two sets of constants: plain int fields ID_1 to ID_17, and NovaValue constants of kinds
 * Index, Enum, Count, Flag, Offset and MessageArrayValue keyed by numeric id. Some of the
 * NovaValue constants carry descriptive names and others are numbered PROTOCOL_n. Their ids fall
 * into separate ranges, from 1 up to 1009.
 */
package app.codes;

public abstract class ProtocolIds {
	/**
	 * ID_n equals n up to ID_5 and n+1 from ID_6 on; for example, ID_17 is 18. So no field here
	 * holds 6.
	 */
	public static int ID_1 = 1;
	public static int ID_2 = 2;
	public static int ID_3 = 3;
	public static int ID_4 = 4;
	public static int ID_5 = 5;
	public static int ID_6 = 7;
	public static int ID_7 = 8;
	public static int ID_8 = 9;
	public static int ID_9 = 10;
	public static int ID_10 = 11;
	public static int ID_11 = 12;
	public static int ID_12 = 13;
	public static int ID_13 = 14;
	public static int ID_14 = 15;
	public static int ID_15 = 16;
	public static int ID_16 = 17;
	public static int ID_17 = 18;

	/**
	 * The NovaValue ids below are declared out of numeric order. The smallest ones, up to 31, mix
	 * Index, Enum, Flag and MessageArrayValue kinds; for example, LAN_ADDRESS is 1, PROTOCOL_4 is
	 * 3 and DHCP_SERVER is 6.
	 */
	public static final NovaValue.Index LAN_ADDRESS = new NovaValue.Index(1);
	public static final NovaValue.Index AP_COUNTRY = new NovaValue.Index(607);
	public static final NovaValue.Index LAN_NETMASK = new NovaValue.Index(2);
	public static final NovaValue.Enum PROTOCOL_4 = new NovaValue.Enum(3);
	public static final NovaValue.Enum PROTOCOL_5 = new NovaValue.Enum(10);
	public static final NovaValue.Enum PROTOCOL_6 = new NovaValue.Enum(4);
	/**
	 * DNS_SERVERS is the only MessageArrayValue in this class, at id 19.
	 */
	public static final NovaValue.MessageArrayValue DNS_SERVERS = new NovaValue.MessageArrayValue(19);
	public static final NovaValue.Count AP_SSID = new NovaValue.Count(604);
	public static final NovaValue.Count PROTOCOL_9 = new NovaValue.Count(645);
	public static final NovaValue.Flag PROTOCOL_10 = new NovaValue.Flag(622);
	public static final NovaValue.Count AP_SSID5 = new NovaValue.Count(611);
	/**
	 * CHANGE_PASSWORD, PASSWORD and PASSWORD_REPEAT take the consecutive ids 402 to 404.
	 * USER_INDEX, declared further down, sits just before them at 401.
	 */
	public static final NovaValue.Flag CHANGE_PASSWORD = new NovaValue.Flag(402);
	public static final NovaValue.Count PASSWORD = new NovaValue.Count(403);
	public static final NovaValue.Count PASSWORD_REPEAT = new NovaValue.Count(404);
	public static final NovaValue.Enum PROTOCOL_15 = new NovaValue.Enum(5);
	public static final NovaValue.Enum PROTOCOL_16 = new NovaValue.Enum(11);
	public static final NovaValue.Flag LAN_RIGHT_OPTION = new NovaValue.Flag(28);
	public static final NovaValue.Flag DHCP_SERVER = new NovaValue.Flag(6);
	public static final NovaValue.Enum PROTOCOL_19 = new NovaValue.Enum(12);
	public static final NovaValue.Enum PROTOCOL_20 = new NovaValue.Enum(13);
	public static final NovaValue.Flag LAN_LEFT_OPTION = new NovaValue.Flag(9);
	public static final NovaValue.Flag INTERNET_OPTION = new NovaValue.Flag(30);
	public static final NovaValue.Flag PROTOCOL_23 = new NovaValue.Flag(31);
	public static final NovaValue.Index USER_INDEX = new NovaValue.Index(401);
	/**
	 * PROTOCOL_25 to PROTOCOL_28 occupy 630 to 634, with no constant at 633, and DHCP_POOL_START
	 * follows at 635. DHCP_POOL_END, by contrast, sits far off at 902.
	 */
	public static final NovaValue.Flag PROTOCOL_25 = new NovaValue.Flag(630);
	public static final NovaValue.Count AP_KEY = new NovaValue.Count(631);
	public static final NovaValue.Flag PROTOCOL_27 = new NovaValue.Flag(632);
	public static final NovaValue.Count PROTOCOL_28 = new NovaValue.Count(634);
	public static final NovaValue.Index DHCP_POOL_START = new NovaValue.Index(635);
	/**
	 * ROUTER_SECRET, ROUTER_VALUE and DHCP_POOL_END together form the 900 to 902 group.
	 */
	public static final NovaValue.Count ROUTER_SECRET = new NovaValue.Count(900);
	public static final NovaValue.Count ROUTER_VALUE = new NovaValue.Count(901);
	public static final NovaValue.Index DHCP_POOL_END = new NovaValue.Index(902);
	/**
	 * Ids 1000 to 1009 run in order, except that no constant takes 1003. PROTOCOL_40 and
	 * PROTOCOL_41 close the run as Offset kinds at 1008 and 1009.
	 */
	public static final NovaValue.Count PPPOE_USER = new NovaValue.Count(1000);
	public static final NovaValue.Count PPPOE_PASSWORD = new NovaValue.Count(1001);
	public static final NovaValue.Count PPPOE_SERVICE = new NovaValue.Count(1002);
	public static final NovaValue.Index WAN_MODE = new NovaValue.Index(1004);
	public static final NovaValue.Index WAN_ADDRESS = new NovaValue.Index(1005);
	public static final NovaValue.Index WAN_NETMASK = new NovaValue.Index(1006);
	public static final NovaValue.Index WAN_GATEWAY = new NovaValue.Index(1007);
	public static final NovaValue.Offset PROTOCOL_40 = new NovaValue.Offset(1008);
	public static final NovaValue.Offset PROTOCOL_41 = new NovaValue.Offset(1009);
	/**
	 * The final group returns to ids 22 to 27, all Count except the two Enum constants at 25 and
	 * 26.
	 */
	public static final NovaValue.Count PROTOCOL_42 = new NovaValue.Count(22);
	public static final NovaValue.Count PROTOCOL_43 = new NovaValue.Count(23);
	public static final NovaValue.Count PROTOCOL_44 = new NovaValue.Count(24);
	public static final NovaValue.Enum PROTOCOL_45 = new NovaValue.Enum(25);
	public static final NovaValue.Enum PROTOCOL_46 = new NovaValue.Enum(26);
	public static final NovaValue.Count PROTOCOL_47 = new NovaValue.Count(27);
}
