package app.resources;

import com.garlevan.android.tikapp.R;

// Resource identifiers, each named after its hexadecimal value.
public abstract class ResourceIds {

    /**
     * Each value is the hex in its name read as an int: 0x7f120069 is 0x7f120000 (2131886080) plus
     * 0x69 (105), giving 2131886185. If a value changes, the name must change with it or it no
     * longer matches.
     */
    public static int resId7f120069 = 2131886185;
    /**
     * These fields are static but not final, so they are not compile-time constants. They cannot
     * be switch case labels, and any assignment elsewhere changes what every later reader sees.
     */
    public static int resId7f1200c7 = 2131886279;
    public static int resId7f12019b = 2131886491;
    public static int resId7f1201d6 = 2131886550;
    public static int resId7f12021c = 2131886620;
    public static int resId7f12026f = 2131886703;
    public static int resId7f1202ad = 2131886765;
    /**
     * Declarations are not in numeric order: 0x7f12006a sits below 0x7f1202ad. Find an id by its
     * name, not by its position in the file.
     */
    public static int resId7f12006a = 2131886186;
    /**
     * Field names are unique, and each value follows from its name, so no two fields here hold the
     * same value. A new field whose name repeats an existing one will not compile.
     */
    public static int resId7f1200ca = 2131886282;
    public static int resId7f12019c = 2131886492;
    public static int resId7f1201d7 = 2131886551;
    public static int resId7f12021e = 2131886622;
    public static int resId7f120270 = 2131886704;
    public static int resId7f1202b1 = 2131886769;
    /**
     * The ids are not consecutive: 0x7f12006a is followed numerically by 0x7f12006d, and 0x6b and
     * 0x6c have no field. Adding 1 to one id does not always give another id declared here.
     */
    public static int resId7f12006d = 2131886189;
    public static int resId7f1200ce = 2131886286;
    public static int resId7f12019d = 2131886493;
    public static int resId7f1201d8 = 2131886552;
    public static int resId7f12021f = 2131886623;
    public static int resId7f120271 = 2131886705;
    public static int resId7f1202b2 = 2131886770;
    public static int resId7f12006e = 2131886190;
    public static int resId7f1200d1 = 2131886289;
    public static int resId7f12019f = 2131886495;
    public static int resId7f1201d9 = 2131886553;
    public static int resId7f120220 = 2131886624;
    public static int resId7f120272 = 2131886706;
    public static int resId7f1202b3 = 2131886771;
    public static int resId7f120073 = 2131886195;
    public static int resId7f1200d3 = 2131886291;
    public static int resId7f1201a0 = 2131886496;
    public static int resId7f1201da = 2131886554;
    public static int resId7f120221 = 2131886625;
    public static int resId7f120273 = 2131886707;
    public static int resId7f1202b4 = 2131886772;
    public static int resId7f120074 = 2131886196;
    public static int resId7f1200d5 = 2131886293;
    public static int resId7f1201a1 = 2131886497;
    public static int resId7f1201db = 2131886555;
    public static int resId7f120225 = 2131886629;
    public static int resId7f120275 = 2131886709;
    public static int resId7f1202b5 = 2131886773;
    public static int resId7f12007a = 2131886202;
    public static int resId7f1200da = 2131886298;
    public static int resId7f1201a3 = 2131886499;
    public static int resId7f1201dc = 2131886556;
    public static int resId7f120228 = 2131886632;
    public static int resId7f120276 = 2131886710;
    public static int resId7f1202b6 = 2131886774;
    public static int resId7f12007f = 2131886207;
    public static int resId7f1200dd = 2131886301;
    public static int resId7f1201a4 = 2131886500;
    public static int resId7f1201dd = 2131886557;
    public static int resId7f120229 = 2131886633;
    public static int resId7f120277 = 2131886711;
    /**
     * All values are positive and well below Integer.MAX_VALUE (2147483647), so they fit an int
     * without wrapping to a negative number.
     */
    public static int resId7f1202b8 = 2131886776;
    public static int resId7f120080 = 2131886208;
    public static int resId7f1200df = 2131886303;
    public static int resId7f1201a5 = 2131886501;
    public static int resId7f1201de = 2131886558;
    public static int resId7f12022a = 2131886634;
    public static int resId7f120278 = 2131886712;
    public static int resId7f1202bb = 2131886779;
    public static int resId7f120081 = 2131886209;
    public static int resId7f1200e0 = 2131886304;
    public static int resId7f1201a6 = 2131886502;
    public static int resId7f1201df = 2131886559;
    public static int resId7f12022c = 2131886636;
    public static int resId7f120279 = 2131886713;
    public static int resId7f1202be = 2131886782;
    public static int resId7f120082 = 2131886210;
    public static int resId7f1200e1 = 2131886305;
    public static int resId7f1201a7 = 2131886503;
    public static int resId7f1201e0 = 2131886560;
    public static int resId7f12022d = 2131886637;
    public static int resId7f12027a = 2131886714;
    public static int resId7f1202bf = 2131886783;
    public static int resId7f120085 = 2131886213;
    public static int resId7f1200e2 = 2131886306;
    public static int resId7f1201a8 = 2131886504;
    public static int resId7f1201e1 = 2131886561;
    public static int resId7f12022e = 2131886638;
    public static int resId7f12027b = 2131886715;
    public static int resId7f1202c0 = 2131886784;
    public static int resId7f120086 = 2131886214;
    public static int resId7f1200e3 = 2131886307;
    public static int resId7f1201a9 = 2131886505;
    public static int resId7f1201e2 = 2131886562;
    public static int resId7f12022f = 2131886639;
    public static int resId7f12027c = 2131886716;
    public static int resId7f1202c1 = 2131886785;
    public static int resId7f120087 = 2131886215;
    public static int resId7f1200e4 = 2131886308;
    public static int resId7f1201ab = 2131886507;
    public static int resId7f1201e3 = 2131886563;
    public static int resId7f120231 = 2131886641;
    public static int resId7f12027d = 2131886717;
    public static int resId7f1202c2 = 2131886786;
    public static int resId7f120088 = 2131886216;
    public static int resId7f1200e5 = 2131886309;
    public static int resId7f1201ac = 2131886508;
    public static int resId7f1201e4 = 2131886564;
    public static int resId7f120232 = 2131886642;
    public static int resId7f12027e = 2131886718;
    public static int resId7f1202c3 = 2131886787;
    public static int resId7f120089 = 2131886217;
    public static int resId7f1200e6 = 2131886310;
    public static int resId7f1201ae = 2131886510;
    public static int resId7f1201e5 = 2131886565;
    public static int resId7f120233 = 2131886643;
    public static int resId7f12027f = 2131886719;
    public static int resId7f1202c4 = 2131886788;
    public static int resId7f12008a = 2131886218;
    public static int resId7f1200e7 = 2131886311;
    public static int resId7f1201af = 2131886511;
    public static int resId7f1201e6 = 2131886566;
    public static int resId7f120235 = 2131886645;
    public static int resId7f120280 = 2131886720;
    public static int resId7f1202c5 = 2131886789;
    public static int resId7f12008b = 2131886219;
    public static int resId7f1200e8 = 2131886312;
    public static int resId7f1201b0 = 2131886512;
    public static int resId7f1201e7 = 2131886567;
    public static int resId7f120236 = 2131886646;
    public static int resId7f120282 = 2131886722;
    public static int resId7f1202c6 = 2131886790;
    public static int resId7f12008c = 2131886220;
    public static int resId7f1200e9 = 2131886313;
    public static int resId7f1201b1 = 2131886513;
    public static int resId7f1201e8 = 2131886568;
    public static int resId7f120239 = 2131886649;
    public static int resId7f120283 = 2131886723;
    public static int resId7f1202ca = 2131886794;
    public static int resId7f12008d = 2131886221;
    public static int resId7f1200ea = 2131886314;
    public static int resId7f1201b2 = 2131886514;
    public static int resId7f1201e9 = 2131886569;
    public static int resId7f12023b = 2131886651;
    public static int resId7f120284 = 2131886724;
    public static int resId7f1202cb = 2131886795;
    public static int resId7f12008e = 2131886222;
    public static int resId7f1200eb = 2131886315;
    public static int resId7f1201b3 = 2131886515;
    public static int resId7f1201ea = 2131886570;
    public static int resId7f12023c = 2131886652;
    public static int resId7f120285 = 2131886725;
    /**
     * This is the highest value in the class: 0x7f1202cc is 2131886080 plus 716, which is
     * 2131886796. Every field shares the upper bits 0x7f12, so all values fall within 2131886080
     * to 2131951615 (0x7f12ffff).
     */
    public static int resId7f1202cc = 2131886796;
    public static int resId7f12008f = 2131886223;
    public static int resId7f1200ec = 2131886316;
    public static int resId7f1201b4 = 2131886516;
    public static int resId7f1201ec = 2131886572;
    public static int resId7f12023d = 2131886653;
    public static int resId7f120286 = 2131886726;
    public static int resId7f120090 = 2131886224;
    public static int resId7f1200ed = 2131886317;
    public static int resId7f1201b5 = 2131886517;
    public static int resId7f1201ed = 2131886573;
    public static int resId7f12023e = 2131886654;
    public static int resId7f120287 = 2131886727;
    public static int resId7f120091 = 2131886225;
    public static int resId7f1200ee = 2131886318;
    public static int resId7f1201b6 = 2131886518;
    public static int resId7f1201ee = 2131886574;
    public static int resId7f12023f = 2131886655;
    public static int resId7f120288 = 2131886728;
    public static int resId7f120093 = 2131886227;
    public static int resId7f1200ef = 2131886319;
    public static int resId7f1201b7 = 2131886519;
    public static int resId7f1201ef = 2131886575;
    public static int resId7f120246 = 2131886662;
    public static int resId7f120289 = 2131886729;
    public static int resId7f120094 = 2131886228;
    public static int resId7f1200f0 = 2131886320;
    public static int resId7f1201b8 = 2131886520;
    public static int resId7f1201f1 = 2131886577;
    public static int resId7f120247 = 2131886663;
    public static int resId7f12028a = 2131886730;
    /**
     * This is the lowest value in the class: 0x7f12001b is 2131886080 plus 27, which is
     * 2131886107.
     */
    public static int resId7f12001b = 2131886107;
    public static int resId7f120095 = 2131886229;
    public static int resId7f1200f5 = 2131886325;
    public static int resId7f1201b9 = 2131886521;
    public static int resId7f1201f2 = 2131886578;
    public static int resId7f120248 = 2131886664;
    public static int resId7f12028b = 2131886731;
    public static int resId7f12001e = 2131886110;
    public static int resId7f120096 = 2131886230;
    public static int resId7f1200f6 = 2131886326;
    public static int resId7f1201ba = 2131886522;
    public static int resId7f1201f3 = 2131886579;
    public static int resId7f120249 = 2131886665;
    public static int resId7f12028c = 2131886732;
    public static int resId7f120020 = 2131886112;
    public static int resId7f120097 = 2131886231;
    public static int resId7f1200f8 = 2131886328;
    public static int resId7f1201bb = 2131886523;
    public static int resId7f1201f4 = 2131886580;
    public static int resId7f12024a = 2131886666;
    public static int resId7f12028d = 2131886733;
    public static int resId7f120021 = 2131886113;
    public static int resId7f120098 = 2131886232;
    public static int resId7f120108 = 2131886344;
    public static int resId7f1201bc = 2131886524;
    public static int resId7f1201f5 = 2131886581;
    public static int resId7f12024b = 2131886667;
    public static int resId7f12028e = 2131886734;
    public static int resId7f12002f = 2131886127;
    public static int resId7f120099 = 2131886233;
    public static int resId7f12010c = 2131886348;
    public static int resId7f1201bd = 2131886525;
    public static int resId7f1201f6 = 2131886582;
    public static int resId7f12024d = 2131886669;
    public static int resId7f12028f = 2131886735;
    public static int resId7f120030 = 2131886128;
    public static int resId7f1200ab = 2131886251;
    public static int resId7f12010d = 2131886349;
    public static int resId7f1201be = 2131886526;
    public static int resId7f1201f7 = 2131886583;
    public static int resId7f12024e = 2131886670;
    public static int resId7f120290 = 2131886736;
    public static int resId7f120031 = 2131886129;
    public static int resId7f1200ae = 2131886254;
    public static int resId7f120111 = 2131886353;
    public static int resId7f1201bf = 2131886527;
    public static int resId7f1201f8 = 2131886584;
    public static int resId7f12024f = 2131886671;
    public static int resId7f120291 = 2131886737;
    public static int resId7f120032 = 2131886130;
    public static int resId7f1200af = 2131886255;
    public static int resId7f120112 = 2131886354;
    public static int resId7f1201c0 = 2131886528;
    public static int resId7f1201f9 = 2131886585;
    public static int resId7f120250 = 2131886672;
    public static int resId7f120292 = 2131886738;
    public static int resId7f120033 = 2131886131;
    public static int resId7f1200b1 = 2131886257;
    public static int resId7f120113 = 2131886355;
    public static int resId7f1201c1 = 2131886529;
    public static int resId7f1201fa = 2131886586;
    public static int resId7f120251 = 2131886673;
    public static int resId7f120293 = 2131886739;
    public static int resId7f120038 = 2131886136;
    public static int resId7f1200b2 = 2131886258;
    public static int resId7f120114 = 2131886356;
    public static int resId7f1201c2 = 2131886530;
    public static int resId7f1201fb = 2131886587;
    public static int resId7f120252 = 2131886674;
    public static int resId7f120294 = 2131886740;
    public static int resId7f120039 = 2131886137;
    public static int resId7f1200b3 = 2131886259;
    public static int resId7f120116 = 2131886358;
    public static int resId7f1201c3 = 2131886531;
    public static int resId7f1201fc = 2131886588;
    public static int resId7f120257 = 2131886679;
    public static int resId7f120297 = 2131886743;
    public static int resId7f12003b = 2131886139;
    public static int resId7f1200b5 = 2131886261;
    public static int resId7f12011d = 2131886365;
    public static int resId7f1201c4 = 2131886532;
    public static int resId7f120201 = 2131886593;
    public static int resId7f120259 = 2131886681;
    public static int resId7f120298 = 2131886744;
    public static int resId7f12003c = 2131886140;
    public static int resId7f1200b6 = 2131886262;
    public static int resId7f120120 = 2131886368;
    public static int resId7f1201c7 = 2131886535;
    public static int resId7f120204 = 2131886596;
    public static int resId7f12025b = 2131886683;
    public static int resId7f12029c = 2131886748;
    public static int resId7f120055 = 2131886165;
    public static int resId7f1200b7 = 2131886263;
    public static int resId7f120121 = 2131886369;
    public static int resId7f1201c8 = 2131886536;
    public static int resId7f120206 = 2131886598;
    public static int resId7f12025c = 2131886684;
    public static int resId7f12029d = 2131886749;
    public static int resId7f120056 = 2131886166;
    public static int resId7f1200b9 = 2131886265;
    public static int resId7f120124 = 2131886372;
    public static int resId7f1201c9 = 2131886537;
    public static int resId7f120207 = 2131886599;
    public static int resId7f120260 = 2131886688;
    public static int resId7f12029e = 2131886750;
    public static int resId7f120057 = 2131886167;
    public static int resId7f1200ba = 2131886266;
    public static int resId7f120125 = 2131886373;
    public static int resId7f1201ca = 2131886538;
    public static int resId7f12020a = 2131886602;
    public static int resId7f120261 = 2131886689;
    public static int resId7f12029f = 2131886751;
    public static int resId7f120058 = 2131886168;
    public static int resId7f1200bb = 2131886267;
    public static int resId7f120126 = 2131886374;
    public static int resId7f1201cb = 2131886539;
    public static int resId7f12020b = 2131886603;
    public static int resId7f120262 = 2131886690;
    public static int resId7f1202a0 = 2131886752;
    public static int resId7f12005a = 2131886170;
    public static int resId7f1200bc = 2131886268;
    public static int resId7f12017b = 2131886459;
    public static int resId7f1201cd = 2131886541;
    public static int resId7f12020c = 2131886604;
    public static int resId7f120264 = 2131886692;
    public static int resId7f1202a1 = 2131886753;
    public static int resId7f12005b = 2131886171;
    public static int resId7f1200bd = 2131886269;
    public static int resId7f12017c = 2131886460;
    public static int resId7f1201ce = 2131886542;
    public static int resId7f12020f = 2131886607;
    public static int resId7f120265 = 2131886693;
    public static int resId7f1202a2 = 2131886754;
    public static int resId7f12005c = 2131886172;
    public static int resId7f1200be = 2131886270;
    public static int resId7f12017d = 2131886461;
    public static int resId7f1201cf = 2131886543;
    public static int resId7f120212 = 2131886610;
    public static int resId7f120267 = 2131886695;
    public static int resId7f1202a6 = 2131886758;
    public static int resId7f12005d = 2131886173;
    public static int resId7f1200bf = 2131886271;
    public static int resId7f120187 = 2131886471;
    public static int resId7f1201d0 = 2131886544;
    public static int resId7f120213 = 2131886611;
    public static int resId7f120268 = 2131886696;
    public static int resId7f1202a7 = 2131886759;
    public static int resId7f12005e = 2131886174;
    public static int resId7f1200c0 = 2131886272;
    public static int resId7f120189 = 2131886473;
    public static int resId7f1201d1 = 2131886545;
    public static int resId7f120214 = 2131886612;
    public static int resId7f120269 = 2131886697;
    public static int resId7f1202a8 = 2131886760;
    public static int resId7f120064 = 2131886180;
    public static int resId7f1200c1 = 2131886273;
    public static int resId7f12018a = 2131886474;
    public static int resId7f1201d2 = 2131886546;
    public static int resId7f120216 = 2131886614;
    public static int resId7f12026a = 2131886698;
    public static int resId7f1202a9 = 2131886761;
    public static int resId7f120066 = 2131886182;
    public static int resId7f1200c3 = 2131886275;
    public static int resId7f12018b = 2131886475;
    public static int resId7f1201d3 = 2131886547;
    public static int resId7f120217 = 2131886615;
    public static int resId7f12026b = 2131886699;
    public static int resId7f1202aa = 2131886762;
    public static int resId7f120067 = 2131886183;
    public static int resId7f1200c4 = 2131886276;
    public static int resId7f12018e = 2131886478;
    public static int resId7f1201d4 = 2131886548;
    public static int resId7f120218 = 2131886616;
    public static int resId7f12026c = 2131886700;
    public static int resId7f1202ab = 2131886763;
    public static int resId7f120068 = 2131886184;
    public static int resId7f1200c5 = 2131886277;
    public static int resId7f120192 = 2131886482;
    public static int resId7f1201d5 = 2131886549;
    public static int resId7f12021b = 2131886619;
    public static int resId7f12026e = 2131886702;
    public static int resId7f1202ac = 2131886764;
    public static int edit = R.string.edit;
    public static int delete = R.string.delete;
    public static int viaRomon = R.string.via_romon;
    public static int ok = android.R.string.ok;
    public static int cancel = android.R.string.cancel;
    public static int passwordMismatch = R.string.password_mismatch;

}
