package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Address, time and number text as the router's values are read and shown. */
public class AddressUtilsTest {

    @Test
    public void ipv4TravelsWithTheFirstOctetLowest() {
        int address = AddressUtils.parseIpv4Address("192.168.1.2");
        assertEquals(0x0201A8C0, address);
        assertEquals("192.168.1.2", AddressUtils.be32toIp(address));
        assertEquals("10.0.0.1-10.0.0.9",
                AddressUtils.be32toRange(AddressUtils.parseIpv4Address("10.0.0.1"), AddressUtils.parseIpv4Address("10.0.0.9")));
        // sorting value: the first octet is the highest
        assertEquals(0xC0A80102, AddressUtils.ipToInt("192.168.1.2"));
        assertFalse(AddressUtils.isIpv4Address("192.168.1.256"));
        assertFalse(AddressUtils.isIpv4Address("1.2.3"));
        assertEquals(0, AddressUtils.parseIpv4Address("router.lan"));
    }

    @Test
    public void netmasksAndPrefixLengths() {
        int mask = AddressUtils.prefixToNetmask(24);
        assertEquals("255.255.255.0", AddressUtils.be32toIp(mask));
        assertEquals("24", AddressUtils.maskToBits(mask));
        assertEquals("0", AddressUtils.maskToBits(AddressUtils.prefixToNetmask(0)));
        assertEquals("32", AddressUtils.maskToBits(AddressUtils.prefixToNetmask(32)));
        // 255.0.255.0 is no prefix
        assertEquals("", AddressUtils.maskToBits(AddressUtils.parseIpv4Address("255.0.255.0")));
    }

    @Test
    public void ipv6TextAndBytes() {
        byte[] bytes = AddressUtils.parseIpv6Address("2001:db8::1", false);
        assertEquals(16, bytes.length);
        assertEquals(0x20, bytes[0]);
        assertEquals(0x01, bytes[15]);
        assertEquals("2001:db8::1", AddressUtils.ipv6BytesToHex(bytes));
        assertEquals("1:0:2::", AddressUtils.ipv6BytesToHex(AddressUtils.parseIpv6Address("1:0:2:0:0:0:0:0", false)));
        assertEquals("::", AddressUtils.ipv6BytesToHex(new byte[0]));

        // a dotted tail only when IPv4 is allowed
        byte[] mapped = AddressUtils.parseIpv6Address("::ffff:192.168.1.2", true);
        assertEquals((byte) 0xC0, mapped[12]);
        assertEquals(0, AddressUtils.parseIpv6Address("::ffff:192.168.1.2", false).length);
        assertTrue(AddressUtils.isIpv6Address("fe80::1"));
        assertFalse(AddressUtils.isIpv6Address("1::2::3"));
        assertFalse(AddressUtils.isIpv6Address("1:2:3:4:5:6:7"));
        assertFalse(AddressUtils.isIpv6Address("12345::"));
        assertFalse(AddressUtils.isIpv6Address("192.168.1.2"));
    }

    @Test
    public void macAndHexBytes() {
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, (byte) 0xAA, (byte) 0xFF},
                AddressUtils.parseMac("00:11:22:33:aa:FF"));
        assertArrayEquals(AddressUtils.parseMac("00:11:22:33:aa:FF"), AddressUtils.parseMac("00-11-22-33-AA-FF"));
        assertFalse(AddressUtils.isMac("00:11:22:33:44"));
        assertEquals(0, AddressUtils.parseMac("00:11:22:33:44:GG").length);

        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, AddressUtils.hexToBytes("0aFF"));
        assertEquals(0, AddressUtils.hexToBytes("0aF").length);
        assertEquals("0A:F0:33", AddressUtils.bytesWithMaskToHex(new byte[]{0x0A, (byte) 0xFF, 0x33}, new byte[]{-1, (byte) 0xF0}));
    }

    @Test
    public void intervalsRoundTripThroughClockText() {
        assertEquals(93784, AddressUtils.parseInterval("1d 02:03:04"));
        assertEquals(93784, AddressUtils.parseInterval("1d02:03:04"));
        assertEquals(9000, AddressUtils.parseInterval("2:30:00"));
        assertEquals("1d 02:03:04", AddressUtils.clockToString(93784));
        assertEquals("00:00:05", AddressUtils.clockToString(5));
        assertEquals("-00:01:00", AddressUtils.clockToString(-60));
        assertEquals(0, AddressUtils.parseInterval("2h30m"));
    }

    @Test
    public void datesAndRates() {
        assertEquals("Jan/02/1970 00:00:00", AddressUtils.dateToString(86400, true));
        assertEquals("", AddressUtils.dateToString(-1, true));
        assertEquals("999 bps", AddressUtils.humanReadableByteRate(999, true));
        assertEquals("1.5 Mbps", AddressUtils.humanReadableByteRate(1500000, true).replace(',', '.'));
        assertEquals("1.0 Kibps", AddressUtils.humanReadableByteRate(1024, false).replace(',', '.'));
    }

    @Test
    public void numbersVersionsAndHostNames() {
        assertTrue(AddressUtils.isNumeric("-12"));
        assertFalse(AddressUtils.isNumeric("1.5"));
        assertFalse(AddressUtils.isNumeric(""));
        assertTrue(AddressUtils.isDigits("8080"));
        assertFalse(AddressUtils.isDigits("-1"));

        assertTrue(AddressUtils.isVersion("6.45.4"));
        assertTrue(AddressUtils.isVersion("7.20_beta1"));
        assertTrue(AddressUtils.isVersion("7.12 (stable)"));
        assertFalse(AddressUtils.isVersion(""));
        assertFalse(AddressUtils.isVersion("7"));

        assertTrue(AddressUtils.isSingleLabel("router"));
        assertFalse(AddressUtils.isSingleLabel("router.lan"));
        assertFalse(AddressUtils.isSingleLabel("fe80::1"));
        assertFalse(AddressUtils.isSingleLabel("12345"));
    }
}
