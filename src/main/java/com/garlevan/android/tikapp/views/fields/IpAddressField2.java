/*
 * Parses the text of an address entry into a Message of target fields, guided by the field's allow
 * string, in which single characters permit each part: '4', '6', 'm' and 'D' for the leading
 * address, MAC or dynamic name, and '/', 'i' or '%', 'v' and 'R' for the length, interface, VRF
 * and RD that follow. The text is cut at delimiters, and each segment is read according to the
 * delimiter before it. Problems are joined into one error text shown on the field, and the message
 * is returned whatever errors were found.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;

import codes.TargetCodes;
import app.menu.FormField;
import app.menu.StoreManager;
import app.menu.message.Message;
import app.network.AddressUtils;
import app.menu.filter.Router;

import java.util.ArrayList;

public class IpAddressField2 extends EditTextField {
	public IpAddressField2(Context context, FormField field, Router vc) {
		super(context, field, vc);
	}

	@Override
	public FieldValue getValue() {
		FieldValue fv = new FieldValue(getField().getId());
		Message m = new Message();

		boolean hasLength = getField().getAllow().contains("/");
		boolean hasV4 = getField().getAllow().contains("4");
		boolean hasV6 = getField().getAllow().contains("6");
		boolean hasIfc = getField().getAllow().contains("i");
		boolean hasMac = getField().getAllow().contains("m");
		boolean hasVrf = getField().getAllow().contains("v");
		boolean hasTid = getField().getAllow().contains("t");
		boolean hasRd = getField().getAllow().contains("R");
		boolean hasDyn = getField().getAllow().contains("D");
		boolean hasIfca = getField().getAllow().contains("%");

		String ln = getText();
		StoreManager store = settings.getSkinConfig();
		ArrayList<String> errors = new ArrayList<>();

		char delim[] = {'/', '%','@', '^', '&'};
		char lastDelim = 0;

		int pos = 0;
		boolean hasIfc_ = false;
		boolean hasAddress_ = false;

		while (true) {
			int firstDelimAt = -1;

			// Scan string until first appropriate delimiter found
			for (int i = 0; i < delim.length; i++) {
				int at = ln.indexOf(delim[i], pos);
				if (at != -1 && (firstDelimAt == -1 || at < firstDelimAt))
					firstDelimAt = at;
			}
			if (firstDelimAt == -1)
				firstDelimAt = ln.length();

			String segment = ln.substring(pos, firstDelimAt);
			if (lastDelim == 0) {
				// Starting segment - address or MAC
				if (hasMac && AddressUtils.isMac(segment)) {
					byte mac[] = AddressUtils.parseMac(segment);
					m.setField(TargetCodes.c_target_mac, mac);
					hasMac = false;
				}
				else if (hasV4 && AddressUtils.isIpv4Address(segment)) {
					int ad = AddressUtils.parseIpv4Address(segment);
					m.setField(TargetCodes.c_target_addr, ad);
					// A bare address gets a full-host length of 32, which a later '/' segment sets
					// again.
					if (hasLength)
						m.setField(TargetCodes.c_target_length, 32);
					hasAddress_ = true;
					hasV4 = false;
				}
				else {
					boolean ok = false;
					if (hasV6) {
						// The IPv6 parse is told whether IPv4 is still allowed, and only a result
						// of exactly 16 bytes counts as success; anything else falls through to
						// the dynamic or error branches.
						byte ad[] = AddressUtils.parseIpv6Address(segment, hasV4);
						if (ad.length == 16) {
							m.setField(TargetCodes.c_target_addr6, ad);
							if (hasLength)
								m.setField(TargetCodes.c_target_length, 128);
							hasAddress_ = true;
							hasV6 = false;
							ok = true;
						}
					}
					if (!ok) {
						if (hasDyn && !segment.isEmpty()) {
							// Dynamic
							m.setField(TargetCodes.c_target_dynamic, segment);
							hasAddress_ = true;
						}
						else if (!segment.isEmpty()) {
							if (hasV4 || hasV6)
								errors.add("Invalid address");
							else
								errors.add("Unexpected address");
						}
					}
				}
			}
			else
			switch (lastDelim) {
				case '/':
					if (hasLength) {
						if (AddressUtils.isNumeric(segment.trim())) {
							Integer len = Integer.valueOf(segment.trim());
							// Lengths above 128 are always rejected, and lengths above 32 are
							// rejected unless the c_target_addr field reports isU64.
							if (len > 128 || (!m.findField(TargetCodes.c_target_addr).isU64() && len > 32)) {
								errors.add("Invalid length: " + segment);
							}
							else {
								m.setField(TargetCodes.c_target_length, len);
								// Clearing the flag makes a second '/' segment report "Unexpected
								// length".
								hasLength = false;
							}
						}
						else {
							errors.add("Invalid length");
						}
					}
					else {
						errors.add("Unexpected length");
					}
					break;
				case '%':
					if (hasIfc || hasIfca) {
						int s;
						// The interface name is looked up as a key in the skin store at path {20,
						// 0}; a missing store or an unknown name gives an error that names the
						// segment.
						if (store != null && (s = store.getStore(new int[]{20, 0}).findKey(segment)) != -1) {
							m.setField(TargetCodes.c_target_if, s);
							hasIfc_ = true;
							hasIfc = false;
						}
						else
							errors.add("Invalid interface: " + segment);
					}
					else {
						errors.add("Unexpected interface");
					}
					break;
				case '@':
					if (hasVrf) {
						int s;
						if (store != null && (s = store.getStore(new int[]{20, 101}).findKey(segment)) != -1) {
							m.setField(TargetCodes.c_target_vrf, s);
							hasVrf = false;
						}
						else
							errors.add("Invalid VRF: " + segment);
					}
					else {
						errors.add("Unexpected VRF");
					}
					break;
				case '&':
					if (hasRd) {
						m.setField(TargetCodes.h_target_rd, segment);
						hasRd = false;
					}
					else
						errors.add("Unexpected RD");
					break;
			}
			// When the allow string has '%', having stored an interface but no address adds this
			// error; the check runs after every segment.
			if (hasIfca && hasIfc_ && !hasAddress_)
				errors.add("Expected address for interface");

			if (firstDelimAt == ln.length())
				break;

			lastDelim = ln.charAt(firstDelimAt);
			pos = firstDelimAt + 1;
		}

		StringBuilder sb = new StringBuilder();
		for (String s : errors) {
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(s);
		}
		// Errors are joined with ", ", for example "Invalid length, Unexpected VRF"; an empty list
		// sets an empty error.
		setError(sb.toString());
		showError();

		fv = new FieldValue(getField().getId(), m);
		return fv;
	}
}
