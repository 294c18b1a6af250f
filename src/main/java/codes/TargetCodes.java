package codes;

import app.codes.NovaValue;

/**
 * Fields of an address message: an IPv4 or IPv6 address (or a dynamic name) with its prefix
 * length, then optionally "%interface", "@vrf", "&rd" and a MAC. The interface and vrf are keys
 * into the stores at {20, 0} and {20, 101}.
 */
public abstract class TargetCodes {

	public static final NovaValue.U32Value c_target_addr = new NovaValue.U32Value(1);
	public static final NovaValue.Addr6Value c_target_addr6 = new NovaValue.Addr6Value(2);
	public static final NovaValue.U32Value c_target_length = new NovaValue.U32Value(3);
	public static final NovaValue.U32Value c_target_if = new NovaValue.U32Value(4);
	public static final NovaValue.U32Value c_target_vrf = new NovaValue.U32Value(5);
	public static final NovaValue.StringValue c_target_dynamic = new NovaValue.StringValue(6);
	public static final NovaValue.StringValue c_target_label = new NovaValue.StringValue(7);
	public static final NovaValue.StringValue h_target_rd = new NovaValue.StringValue(8);
	public static final NovaValue.RawValue c_target_mac = new NovaValue.RawValue(9);
}
