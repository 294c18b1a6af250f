/*
 * Maps the first three bytes of a MAC address to a vendor name using a raw resource of 7-byte
 * records and a fixed table of names. lookupVendor first checks a cache keyed by those three bytes
 * packed into an int. On a miss it scans the whole resource for a matching record, takes that
 * record's index byte and looks the index up in vendorNames. Every result, including "", is cached
 * for the life of the process, so later calls for the same prefix never reopen the resource.
 */
package app.vendor

import android.content.Context
import android.util.SparseArray
import app.resources.StyleIds

/**
 * The constructor is private; callers use the single shared instance.
 */
class VendorLookup private constructor() {
    /**
     * Only the first three bytes of oui are read. An array shorter than three bytes throws, while
     * a null array or null context returns "" and caches nothing.
     */
    fun lookupVendor(context: Context?, oui: ByteArray?): String {
        if (oui == null || context == null) {
            return ""
        }
        // the first three bytes form the cache key
        val mac = ((oui[0].toInt() shl 16) and 16711680) or ((oui[1].toInt() shl 8) and 65280) or (oui[2].toInt() and 255)
        // SparseArray.get returns null for an absent key. A cached "" is non-null, so an earlier
        // miss is answered here without a scan.
        var vendor: String? = cache.get(mac)
        if (vendor != null) {
            return vendor
        }
        // -1 marks "no match", and the lookup below then yields "".
        var vendorIdx: Byte = -1
        // The resource is reopened and read from its start on every cache miss.
        val `is` = context.getResources().openRawResource(StyleIds.voui)
        val `in` = ByteArray(7)
        // 7-byte records: bytes 0..2 are matched, byte 6 is the vendor index
        try {
            // The scan never breaks early, so when several records match the same prefix, the last
            // one read sets vendorIdx. Bytes 3 to 5 of each record are read but never compared.
            while (`is`.available() > 0) {
                `is`.read(`in`, 0, 7)
                if (oui[0] == `in`[0] && oui[1] == `in`[1] && oui[2] == `in`[2]) {
                    vendorIdx = `in`[6]
                }
            }
        } finally {
            // The stream is closed even when a read throws; that exception then propagates and
            // nothing is cached.
            `is`.close()
        }
        // An index with no entry in vendorNames yields "". The byte is read unsigned, so the
        // indexes 128 and up find their names, and "no match" (-1) reads as 255, which has none.
        vendor = VendorLookup.vendorNames.get(vendorIdx.toInt() and 0xFF, "")
        // The result is stored even when it is "", so a prefix with no name costs only one scan
        // per process.
        cache.put(mac, vendor)
        return vendor
    }
    companion object {
        /**
         * Belongs to the companion, so every caller shares it. Entries are never removed.
         */
        private var cache: SparseArray<String> = SparseArray()
        val instance: VendorLookup = VendorLookup()
        /**
         * Keys run without gaps from 0 to 148. An index byte that reads as 149 to 255 after the
         * unsigned conversion finds no name.
         */
        private val vendorNames: SparseArray<String>

        /**
         * Runs once, when the companion is first used, before any lookup can read the table.
         */
        init {
            vendorNames = SparseArray()
            // A record's index byte of 0 maps to this first entry.
            VendorLookup.vendorNames.put(0, "AVM GmbH")
            VendorLookup.vendorNames.put(1, "Askey Computer Corp")
            VendorLookup.vendorNames.put(2, "Cambridge Industries(Group) Ltd")
            VendorLookup.vendorNames.put(3, "China Mobile IOT Company Limited")
            VendorLookup.vendorNames.put(4, "Elitegroup Computer Systems Ltd")
            VendorLookup.vendorNames.put(5, "Quanta Computer Inc.")
            VendorLookup.vendorNames.put(6, "Cisco SPVTG")
            VendorLookup.vendorNames.put(7, "Oracle Corporation")
            VendorLookup.vendorNames.put(8, "Cisco Systems Inc.")
            VendorLookup.vendorNames.put(9, "Technicolor CH USA Inc.")
            VendorLookup.vendorNames.put(10, "TCT mobile Ltd")
            VendorLookup.vendorNames.put(11, "BlackBerry RTS")
            VendorLookup.vendorNames.put(12, "D-Link International")
            VendorLookup.vendorNames.put(13, "Alps Electric Ltd")
            VendorLookup.vendorNames.put(14, "Cisco-Linksys LLC")
            VendorLookup.vendorNames.put(15, "Universal Electronics Inc.")
            VendorLookup.vendorNames.put(16, "Azurewave Technologies Inc.")
            VendorLookup.vendorNames.put(17, "Extreme Networks Inc.")
            VendorLookup.vendorNames.put(18, "Toshiba")
            VendorLookup.vendorNames.put(19, "IBM Corp")
            VendorLookup.vendorNames.put(20, "Wistron Neweb Corporation")
            VendorLookup.vendorNames.put(21, "Ruckus Wireless")
            VendorLookup.vendorNames.put(22, "Roku Inc.")
            VendorLookup.vendorNames.put(23, "Hangzhou Hikvision Digital Technology Ltd")
            VendorLookup.vendorNames.put(24, "Giga-Byte Technology Ltd")
            VendorLookup.vendorNames.put(25, "HTC Corporation")
            VendorLookup.vendorNames.put(26, "Gemtek Technology Ltd")
            VendorLookup.vendorNames.put(27, "Palo Alto Networks")
            VendorLookup.vendorNames.put(28, "Apple")
            VendorLookup.vendorNames.put(29, "Murata Manufacturing Ltd")
            VendorLookup.vendorNames.put(30, "Shenzhen RF-Link Technology Ltd")
            VendorLookup.vendorNames.put(31, "ARRIS Group Inc.")
            VendorLookup.vendorNames.put(32, "Samsung Electronics Ltd")
            VendorLookup.vendorNames.put(33, "3Com Corporation")
            VendorLookup.vendorNames.put(34, "Ciena Corporation")
            VendorLookup.vendorNames.put(35, "NEC Platforms Ltd")
            VendorLookup.vendorNames.put(36, "Sony Corporation")
            VendorLookup.vendorNames.put(37, "Siemens AG")
            VendorLookup.vendorNames.put(38, "Actiontec Electronics Inc.")
            VendorLookup.vendorNames.put(39, "Fujitsu Limited")
            VendorLookup.vendorNames.put(40, "ASUSTek Computer Inc.")
            VendorLookup.vendorNames.put(41, "Sony Mobile Communications Inc")
            VendorLookup.vendorNames.put(42, "Ericsson AB")
            VendorLookup.vendorNames.put(43, "Tecno Mobile Limited")
            VendorLookup.vendorNames.put(44, "Juniper Networks")
            VendorLookup.vendorNames.put(45, "Sharp Corporation")
            VendorLookup.vendorNames.put(46, "Hitron Technologies Inc.")
            VendorLookup.vendorNames.put(47, "Vivo Mobile Communication Ltd")
            VendorLookup.vendorNames.put(48, "Buffalo Inc.")
            VendorLookup.vendorNames.put(49, "Huawei Technologies Ltd")
            VendorLookup.vendorNames.put(50, "Guangdong Oppo Mobile Telecommunications Corp Ltd")
            VendorLookup.vendorNames.put(51, "Raspberry Pi Trading Ltd")
            VendorLookup.vendorNames.put(52, "Xiaomi Communications Ltd")
            VendorLookup.vendorNames.put(53, "ZTE Corporation")
            VendorLookup.vendorNames.put(54, "Samsung Electro-Mechanics(Thailand)")
            VendorLookup.vendorNames.put(55, "Alcatel-Lucent IPD")
            VendorLookup.vendorNames.put(56, "Canon Inc.")
            VendorLookup.vendorNames.put(57, "Sichuan Tianyi Comheart Telecomco Ltd")
            VendorLookup.vendorNames.put(58, "TP-Link Technologies Ltd")
            VendorLookup.vendorNames.put(59, "SFR")
            VendorLookup.vendorNames.put(60, "Fiberhome Telecommunication Technologies Ltd")
            VendorLookup.vendorNames.put(61, "Nokia Corporation")
            VendorLookup.vendorNames.put(62, "Samsung Electro Mechanics Ltd")
            VendorLookup.vendorNames.put(63, "Espressif Inc.")
            VendorLookup.vendorNames.put(64, "Hewlett Packard Enterprise")
            VendorLookup.vendorNames.put(65, "Ungermann-Bass Inc.")
            VendorLookup.vendorNames.put(66, "Xerox Corporation")
            VendorLookup.vendorNames.put(67, "Itel Mobile Limited")
            VendorLookup.vendorNames.put(68, "Alcatel-Lucent Shanghai Bell Ltd")
            VendorLookup.vendorNames.put(69, "Sercomm Corporation.")
            VendorLookup.vendorNames.put(70, "Google Inc.")
            VendorLookup.vendorNames.put(71, "Microsoft Mobile Oy")
            VendorLookup.vendorNames.put(72, "Alcatel Lucent")
            VendorLookup.vendorNames.put(73, "Microsoft Corporation")
            VendorLookup.vendorNames.put(74, "Zhejiang Dahua Technology Ltd")
            VendorLookup.vendorNames.put(75, "Weifang Goertek Electronics Ltd")
            VendorLookup.vendorNames.put(76, "Hui Zhou Gaoshengda Technology Ltd")
            VendorLookup.vendorNames.put(77, "AMPAK Technology Inc.")
            VendorLookup.vendorNames.put(78, "Qingdao Hisense Communications Ltd")
            VendorLookup.vendorNames.put(79, "Nokia")
            VendorLookup.vendorNames.put(80, "Sichuan AI-Link Technology Ltd")
            VendorLookup.vendorNames.put(81, "Tenda Technology LtdDongguan branch")
            VendorLookup.vendorNames.put(82, "LG Electronics (Mobile Communications)")
            VendorLookup.vendorNames.put(83, "Nintendo Ltd")
            VendorLookup.vendorNames.put(84, "Nokia Danmark A/S")
            VendorLookup.vendorNames.put(85, "ZyXEL Communications Corp")
            VendorLookup.vendorNames.put(86, "Aruba Networks HP")
            VendorLookup.vendorNames.put(87, "RIM")
            VendorLookup.vendorNames.put(88, "Seiko Epson Corporation")
            VendorLookup.vendorNames.put(89, "Skyworth Digital Technology(Shenzhen) Ltd")
            VendorLookup.vendorNames.put(90, "Mellanox Technologies Inc.")
            VendorLookup.vendorNames.put(91, "Motorola Mobility LLC, a Lenovo Company")
            VendorLookup.vendorNames.put(92, "2Wire Inc.")
            VendorLookup.vendorNames.put(93, "Aerohive Networks Inc.")
            VendorLookup.vendorNames.put(94, "Netgear")
            VendorLookup.vendorNames.put(95, "Taicang T&W Electronics")
            VendorLookup.vendorNames.put(96, "Shenzhen Gongjin Electronics Ltd")
            VendorLookup.vendorNames.put(97, "Pegatron Corporation")
            VendorLookup.vendorNames.put(98, "Texas Instruments")
            VendorLookup.vendorNames.put(99, "Amazon Technologies Inc.")
            VendorLookup.vendorNames.put(100, "Cisco Meraki")
            VendorLookup.vendorNames.put(101, "Shenzhen YOUHUA Technology Ltd")
            VendorLookup.vendorNames.put(102, "Belkin International Inc.")
            VendorLookup.vendorNames.put(103, "Technicolor")
            VendorLookup.vendorNames.put(104, "Shenzhen Fast Technologies Ltd")
            VendorLookup.vendorNames.put(105, "Lenovo Mobile Communication Technology Ltd")
            VendorLookup.vendorNames.put(106, "Raspberry Pi Foundation")
            VendorLookup.vendorNames.put(107, "Tattile SRL")
            VendorLookup.vendorNames.put(108, "Sichuan Changhong Electric Ltd")
            VendorLookup.vendorNames.put(109, "Hon Hai Precision Ind Ltd")
            VendorLookup.vendorNames.put(110, "Shenzhen TINNO Mobile Technology Corp.")
            VendorLookup.vendorNames.put(111, "China Mobile Group Device Ltd")
            VendorLookup.vendorNames.put(112, "Avaya Inc")
            VendorLookup.vendorNames.put(113, "Private")
            VendorLookup.vendorNames.put(114, "Compal Information (Kunshan) Ltd")
            VendorLookup.vendorNames.put(115, "Chongqing Fugui Electronics Ltd")
            VendorLookup.vendorNames.put(116, "Integrated Device Technology (Malaysia) Sdn. Bhd.")
            VendorLookup.vendorNames.put(117, "FN-Link Technology Limited")
            VendorLookup.vendorNames.put(118, "Example Router Maker")
            VendorLookup.vendorNames.put(119, "AVM Audiovisuelles Marketing und Computersysteme GmbH")
            VendorLookup.vendorNames.put(120, "BSkyB Ltd")
            VendorLookup.vendorNames.put(121, "HMD Global Oy")
            VendorLookup.vendorNames.put(122, "eero Inc.")
            VendorLookup.vendorNames.put(123, "Intel Corporation")
            VendorLookup.vendorNames.put(124, "LG Electronics")
            VendorLookup.vendorNames.put(125, "D-Link Corporation")
            VendorLookup.vendorNames.put(126, "Shenzhen Bilian Electronic Ltd")
            VendorLookup.vendorNames.put(127, "LG Innotek")
            // Indexes from 128 up are stored in the resource as negative bytes. For example, the
            // byte -128 is 0x80, which becomes 128 after "and 0xFF" and lands here.
            VendorLookup.vendorNames.put(128, "Universal Global Scientific Industrial Ltd")
            VendorLookup.vendorNames.put(129, "New H3C Technologies Ltd")
            VendorLookup.vendorNames.put(130, "IEEE Registration Authority")
            VendorLookup.vendorNames.put(131, "Ubiquiti Networks Inc.")
            VendorLookup.vendorNames.put(132, "Liteon Technology Corporation")
            VendorLookup.vendorNames.put(133, "Micro-Star International")
            VendorLookup.vendorNames.put(134, "Motorola (Wuhan) Mobility Technologies Communication Ltd")
            VendorLookup.vendorNames.put(135, "Hangzhou H3C Technologies Ltd")
            VendorLookup.vendorNames.put(136, "Dell Inc.")
            VendorLookup.vendorNames.put(137, "ADB Broadband Italia")
            VendorLookup.vendorNames.put(138, "Huawei Device Ltd")
            VendorLookup.vendorNames.put(139, "Sony Interactive Entertainment Inc.")
            VendorLookup.vendorNames.put(140, "Arcadyan Corporation")
            VendorLookup.vendorNames.put(141, "MitraStar Technology Corp.")
            VendorLookup.vendorNames.put(142, "Nortel Networks")
            VendorLookup.vendorNames.put(143, "3Com Europe Ltd")
            VendorLookup.vendorNames.put(144, "Sagemcom Broadband SAS")
            VendorLookup.vendorNames.put(145, "Brocade Communications Systems Inc.")
            VendorLookup.vendorNames.put(146, "Arcadyan Technology Corporation")
            VendorLookup.vendorNames.put(147, "Hewlett-Packard Company")
            // Last key. The highest index byte that still finds a name is -108, which reads as
            // 148.
            VendorLookup.vendorNames.put(148, "HUMAX Ltd")
        }
    }
}
