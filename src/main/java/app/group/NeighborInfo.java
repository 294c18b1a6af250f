/*
 * Models one discovered device and converts it between a UDP discovery reply, a stored Message,
 * and a Message rebuilt by toBundle. The packet constructor scans the reply's tag/length/value
 * payload with extractTagBytes and extractTagText, fills the String fields and stamps lastSeen.
 * The Message constructor fills the byte fields instead, which the *Text getters and toBundle
 * decode with Router.encoding. Callers use isValidDevice, updateLastSeen and isStale to filter,
 * merge and expire entries, and AddressComparator and orderByChain to order collections of them.
 */
package app.group;

import R.FieldFormatter;
import app.network.AddressUtils;
import app.menu.message.Message;
import app.codes.AttributeKeys;
import app.menu.filter.Router;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Device found on the network, built either from a discovery reply packet
 * (tag/length/value payload) or from a stored message.
 */
public class NeighborInfo {

    /**
     * Masking with 0xffffffffL reads the int from ipToInt as unsigned, so a value with the top bit
     * set sorts above positive ones instead of below them.
     */
    public static class AddressComparator implements Comparator {
        public int compareAddresses(NeighborInfo me, NeighborInfo other) {
            return Long.valueOf(AddressUtils.ipToInt(me.getHostAddress()) & 0xffffffffL).compareTo(Long.valueOf(AddressUtils.ipToInt(other.getHostAddress()) & 0xffffffffL));
        }

        @Override
        public int compare(Object a, Object b) {
            // This is a raw Comparator, so an argument that is not a NeighborInfo throws
            // ClassCastException.
            return compareAddresses((NeighborInfo) a, (NeighborInfo) b);
        }
    }

    /**
     * Each id is matched against the second byte of a payload header in extractTagBytes; this
     * class reads only the MACADDR, IDENTITY, VERSION and BOARDNAME tags.
     */
    public enum DiscoveryTag {
        DISCOVERY_TAG_MACADDR(1),
        DISCOVERY_TAG_CANUNPACK(2),
        DISCOVERY_TAG_HEADERUNPACK(3),
        DISCOVERY_TAG_DATAUNPACK(4),
        DISCOVERY_TAG_IDENTITY(5),
        DISCOVERY_TAG_PEEK(6),
        DISCOVERY_TAG_VERSION(7),
        DISCOVERY_TAG_PLATFORM(8),
        DISCOVERY_TAG_MAXAGRSIZE(9),
        DISCOVERY_TAG_UPTIME(10),
        DISCOVERY_TAG_SOFTWAREID(11),
        DISCOVERY_TAG_BOARDNAME(12),
        DISCOVERY_TAG_SWITCHBOARD(13),
        DISCOVERY_TAG_MAX(14);
        
        private final int tagId;

        private DiscoveryTag(int id) {
            this.tagId = id;
        }

        public int getTagId() {
            return this.tagId;
        }
    }

    /**
     * nodeId and parentId are the links that orderByChain follows; parentId also comes from the
     * message index and is written back by toBundle.
     */
    private long nodeId = 0;
    private long parentId;
    private String displayName = "";
    private String hostAddress = "";
    private byte[] macBytes = new byte[0];
    private String identity = "";
    /**
     * The byte forms of the text fields are filled separately from the String fields identity,
     * version and boardName, so the two forms can disagree.
     */
    private byte[] identityBytes = new byte[0];
    private byte[] versionBytes = new byte[0];
    private byte[] boardNameBytes = new byte[0];
    private String version = "";
    private String boardName = "";
    private String moduleName = "";
    private long priority = 0;
    private String description = "";
    private Message properties = new Message();
    private byte[] optionsBytes = new byte[0];
    /**
     * This is a wall-clock time in milliseconds. It stays 0 unless the object is built from a
     * packet or raised by updateLastSeen, and isStale treats 0 as stale for any current time.
     */
    private long lastSeen = 0;

    public long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getParentId() {
        return this.parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public NeighborInfo(String address, byte[] mac, String identity) {
        this.hostAddress = address;
        this.macBytes = mac;
        this.identity = identity;
    }

    public NeighborInfo() {
    }

    public NeighborInfo(DatagramPacket p) {
        byte[] bytes = p.getData();
        // extractTagBytes scans the packet's whole backing array, not just the received length.
        this.identity = extractTagText(bytes, DiscoveryTag.DISCOVERY_TAG_IDENTITY);
        this.version = extractTagText(bytes, DiscoveryTag.DISCOVERY_TAG_VERSION);
        this.boardName = extractTagText(bytes, DiscoveryTag.DISCOVERY_TAG_BOARDNAME);
        this.lastSeen = System.currentTimeMillis();
        // InetAddress.toString gives the form "/address" when no host name is set, and
        // substring(1) drops the slash.
        setAddress(p.getAddress().toString().substring(1), extractTagBytes(bytes, DiscoveryTag.DISCOVERY_TAG_MACADDR));
    }

    /**
     * Text fields are kept only as bytes in Router.encoding, the charset toBundle decoded them
     * with. identity, version and boardName stay empty, so isValidDevice fails for these objects
     * unless setBoardName is called. The message is kept so toBundle can copy its other fields.
     */
    public NeighborInfo(Message m) {
        setAddressText(m.getStringOrDefault(AttributeKeys.ADDRESS, ""));
        String identity_identity = m.getStringOrDefault(AttributeKeys.IDENTITY, "");
        String identity_version = m.getStringOrDefault(AttributeKeys.VERSION, "");
        String identity_boardname = m.getStringOrDefault(AttributeKeys.BOARD_NAME, "");
        this.boardNameBytes = identity_boardname.getBytes(Charset.forName(Router.encoding));
        this.identityBytes = identity_identity.getBytes(Charset.forName(Router.encoding));
        this.versionBytes = identity_version.getBytes(Charset.forName(Router.encoding));
        this.moduleName = m.getStringOrDefault(AttributeKeys.GROUP_TITLE, "");
        // Priority -1 means no group. It is forced whenever the group title is empty, which
        // matches what toBundle writes for a null group.
        this.priority = m.getIntOrDefault(AttributeKeys.GROUP_ID, -1);
        this.description = m.getStringOrDefault(AttributeKeys.DESCRIPTION, "");
        if (this.moduleName.isEmpty()) {
            this.priority = -1;
        }
        // The message index holds the parent link, which toBundle writes back with setIndex.
        this.parentId = m.getIndex();
        this.properties = m;
    }

    // Finds the first "0, tag, 0, length" header and returns the following length bytes.
    public byte[] extractTagBytes(byte[] payload, DiscoveryTag tag) {
        int i;
        boolean sentinelFound = false;
        ArrayList<Byte> outBytes = new ArrayList();
        // The loop stops four bytes short of the end so the header reads at i+1 to i+3 stay in
        // bounds; a payload of four bytes or fewer yields an empty array.
        for (i = 0; i < payload.length - 4; i++) {
            if (payload[i] == (byte) 0 && payload[i + 1] == tag.getTagId() && payload[i + 2] == (byte) 0) {
                // The length byte is signed, so values above 127 become negative, the copy loop
                // adds nothing, and the result is empty. A length that runs past the end of the
                // payload also breaks out empty. Example: for tag 5, the bytes 0,5,0,3,'a','b','c'
                // give the three bytes a, b, c.
                int len = payload[i + 3];
                if (len > payload.length - i - 4) {
                    break;
                }
                // A byte counter is enough here because len is at most 127.
                for (byte j = (byte) 0; j < len; j = (byte) (j + 1)) {
                    outBytes.add(Byte.valueOf(payload[i + 4 + j]));
                }
                sentinelFound = true;
                i += 4 + len;
            }
            if (sentinelFound) {
                break;
            }
        }
        byte[] outByteArray = new byte[outBytes.size()];
        for (i = 0; i < outByteArray.length; i++) {
            outByteArray[i] = ((Byte) outBytes.get(i)).byteValue();
        }
        return outByteArray;
    }

    /**
     * A missing tag gives the empty string; if Router.encoding is unsupported, decoding falls back
     * to the platform default charset.
     */
    public String extractTagText(byte[] payload, DiscoveryTag tag) {
        byte[] buffer = extractTagBytes(payload, tag);
        String text;
        try {
            text = new String(buffer, Router.encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            text = new String(buffer);
        }
        return text;
    }

    /**
     * Validity needs a non-empty IPv4 or IPv6 literal, a six-byte MAC and a non-empty boardName.
     * The scope suffix is stripped first, so "fe80::1%wlan0" is checked as "fe80::1".
     */
    public boolean isValidDevice() {
        String ipAddressWithoutInterface = this.hostAddress;
        int pctIndex = ipAddressWithoutInterface.indexOf("%");
        if (pctIndex != -1) {
            ipAddressWithoutInterface = ipAddressWithoutInterface.substring(0, pctIndex);
        }
        return !ipAddressWithoutInterface.isEmpty() && !isMacMalformed() && !this.boardName.isEmpty() && (AddressUtils.isIpv6Address(ipAddressWithoutInterface) || AddressUtils.isIpv4Address(ipAddressWithoutInterface));
    }

    private boolean isMacMalformed() {
        return this.macBytes.length != 6;
    }

    /**
     * When no host address is known, the formatted MAC is returned instead.
     */
    public String getDisplayName() {
        if (this.hostAddress.isEmpty()) {
            return getMacAddress();
        }
        return this.hostAddress;
    }

    public String getDescription() {
        return this.description;
    }

    public String getBoardName() {
        return this.boardName;
    }

    public long getPriority() {
        return this.priority;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getIdentity() {
        return this.identity;
    }

    public String getHostAddress() {
        return this.hostAddress;
    }

    public String getMacAddress() {
        return FieldFormatter.Formatters.formatMacAddress(this.macBytes);
    }

    public String getVersion() {
        return this.version;
    }

    public byte[] getVersionBytes() {
        return this.versionBytes;
    }

    /**
     * Unlike extractTagText, an unsupported Router.encoding throws here, because Charset.forName
     * has no fallback.
     */
    public String getVersionText() {
        return new String(this.versionBytes, Charset.forName(Router.encoding));
    }

    public byte[] getIdentityBytes() {
        return this.identityBytes;
    }

    public String getIdentityText() {
        return new String(this.identityBytes, Charset.forName(Router.encoding));
    }

    public byte[] getBoardNameBytes() {
        return this.boardNameBytes;
    }

    public String getBoardNameText() {
        return new String(this.boardNameBytes, Charset.forName(Router.encoding));
    }

    public byte[] getMacBytes() {
        return this.macBytes;
    }

    public byte[] getOptionsBytes() {
        return this.optionsBytes;
    }

    /**
     * Lists the String fields and then the decoded byte fields, so both forms of identity and
     * board name appear; each decode falls back to the platform charset if the encoding is
     * unsupported.
     */
    @Override
    public String toString() {
        String tmp_identityStr = new String(this.identityBytes);
        try {
            tmp_identityStr = new String(this.identityBytes, Router.encoding);
        } catch (UnsupportedEncodingException e) {
        }
        String tmp_boardNameStr = new String(this.boardNameBytes);
        try {
            tmp_boardNameStr = new String(this.boardNameBytes, Router.encoding);
        } catch (UnsupportedEncodingException e2) {
        }
        String s = this.hostAddress;
        s = s + ", " + FieldFormatter.Formatters.formatMacAddress(this.macBytes);
        s = s + ", " + this.identity;
        s = s + ", " + this.version;
        s = s + ", " + this.boardName;
        s = s + ", " + tmp_identityStr;
        return s + ", " + tmp_boardNameStr;
    }

    /**
     * Starts from the stored message's fields through copyFieldsFrom, then overwrites address,
     * text fields, description, group and index. Only fields this method doesn't set carry over
     * from the source message.
     */
    public Message toBundle(RowGroup inGroup) {
        Message b = new Message(true, 16646149, new int[]{0, 0});
        b.copyFieldsFrom(this.properties);
        // Writing the display name means a device without a host address is saved under its
        // formatted MAC, which setAddressText parses back into macBytes.
        b.setField(AttributeKeys.ADDRESS, getDisplayName());
        b.setField(AttributeKeys.IDENTITY, getIdentityText());
        b.setField(AttributeKeys.VERSION, getVersionText());
        b.setField(AttributeKeys.BOARD_NAME, getBoardNameText());
        b.setField(AttributeKeys.DESCRIPTION, getDescription());
        if (inGroup != null) {
            b.setField(AttributeKeys.GROUP_TITLE, inGroup.getTitle());
            b.setField(AttributeKeys.GROUP_ID, (int) inGroup.getGroupId());
        } else {
            b.setField(AttributeKeys.GROUP_TITLE, "");
            b.setField(AttributeKeys.GROUP_ID, -1);
        }
        // parentId is narrowed to int, so values outside the int range wrap.
        b.setIndex((int) this.parentId);
        return b;
    }

    // Empties the given list, returning its entries ordered by following the node/parent links.
    public static Collection orderByChain(List list) {
        ArrayList result = new ArrayList();
        if (!list.isEmpty()) {
            // The walk starts from node id 0. Each pass takes the node whose id equals the
            // previous node's parentId, or the first element when none matches, and prepends it.
            // Example: A(id 0, parent 5), B(id 5, parent 9), C(id 9) yields C, B, A.
            long nextParent = 0;
            while (!list.isEmpty()) {
                NeighborInfo nextChild = (NeighborInfo) list.get(0);
                for (NeighborInfo child : (List<NeighborInfo>) list) {
                    if (child != null && child.getNodeId() == nextParent) {
                        nextChild = child;
                        break;
                    }
                }
                nextParent = nextChild.getParentId();
                result.add(0, nextChild);
                // Each pass removes exactly one entry, so the loop ends even on a broken or cyclic
                // chain. Removal compares by identity because equals is not overridden.
                list.remove(nextChild);
            }
        }
        return result;
    }

    /**
     * A MAC-formatted string sets both macBytes and hostAddress. Any other string changes only the
     * host and display name and leaves macBytes as it was.
     */
    public void setAddressText(String address) {
        this.displayName = address;
        if (AddressUtils.isMac(address)) {
            this.macBytes = AddressUtils.parseMac(address);
            this.hostAddress = address;
            return;
        }
        this.hostAddress = address;
    }

    /**
     * The mac array is stored without copying, unlike the byte setters below; an empty address
     * makes the formatted MAC the display name.
     */
    public void setAddress(String address, byte[] mac) {
        this.hostAddress = address;
        this.macBytes = mac;
        if (address.isEmpty()) {
            this.displayName = getMacAddress();
        } else {
            this.displayName = address;
        }
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public void setBoardName(String s) {
        this.boardName = s;
    }

    public void setPriority(long p) {
        this.priority = p;
    }

    public void setModuleName(String m) {
        this.moduleName = m;
    }

    /**
     * Copies the input so later changes to the caller's array don't reach this object;
     * setOptionsBytes, by contrast, keeps the caller's array.
     */
    public void setBoardNameBytes(byte[] b) {
        this.boardNameBytes = Arrays.copyOf(b, b.length);
    }

    public void setVersionBytes(byte[] b) {
        this.versionBytes = Arrays.copyOf(b, b.length);
    }

    public void setIdentityBytes(byte[] b) {
        this.identityBytes = Arrays.copyOf(b, b.length);
    }

    public void setOptionsBytes(byte[] opts) {
        this.optionsBytes = opts;
    }

    /**
     * Keeps the later of the two timestamps, so merging never moves lastSeen backwards.
     */
    public void updateLastSeen(NeighborInfo other) {
        if (other.lastSeen > this.lastSeen) {
            this.lastSeen = other.lastSeen;
        }
    }

    /**
     * An entry goes stale after more than 120000 ms (two minutes) without a newer reply. For
     * example, an entry seen at 1000 is stale for any now above 121000.
     */
    public boolean isStale(long now) {
        return this.lastSeen + 120000 < now;
    }

    public boolean hasDescription() {
        return !this.description.isEmpty();
    }
}
