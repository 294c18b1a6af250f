/*
 * Holds view ids as public static int fields that other code reads when finding or matching views.
 * A long block of hexadecimal literals, with their digits repeated in the field names, comes
 * first. Fields copied from named id constants follow, and the last group is written in
 * snake_case. None of the fields is final, so any class may reassign them, and code that tells
 * views apart by id must use if chains rather than switch case labels. Several fields share an id
 * with another field here.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Class containing all view resources ids.
 */
public abstract class ViewIds {

    /**
     * These literals are fixed numbers that no compile step ties to a declared id. A lookup with
     * one finds a view only if the inflated layout has a view with exactly that number. The
     * blank-line groups only shape the listing and carry no meaning for the values.
     */
    public static int view_7f090074 = 0x7f090074;
    public static int view_7f0900c1 = 0x7f0900c1;
    public static int view_7f09013a = 0x7f09013a;
    public static int view_7f0901af = 0x7f0901af;
    public static int view_7f090233 = 0x7f090233;
    public static int view_7f0902b9 = 0x7f0902b9;
    public static int view_7f090303 = 0x7f090303;
    public static int view_7f0903d4 = 0x7f0903d4;

    /**
     * If one of these literal ids is passed to findViewById and no view in the searched tree has
     * it, the call returns null. A mismatch therefore shows up as a null at run time rather than
     * as a build error, and callers need to check the result before using it.
     */
    public static int view_7f09007c = 0x7f09007c;
    public static int view_7f0900c3 = 0x7f0900c3;
    public static int view_7f09013c = 0x7f09013c;
    public static int view_7f0901bb = 0x7f0901bb;
    public static int view_7f090234 = 0x7f090234;
    public static int view_7f0902ba = 0x7f0902ba;
    public static int view_7f09031c = 0x7f09031c;
    public static int view_7f0903d5 = 0x7f0903d5;

    public static int view_7f09007d = 0x7f09007d;
    public static int view_7f0900c4 = 0x7f0900c4;
    public static int view_7f09013d = 0x7f09013d;
    public static int view_7f0901bf = 0x7f0901bf;
    public static int view_7f09023c = 0x7f09023c;
    public static int view_7f0902bb = 0x7f0902bb;
    public static int view_7f09031d = 0x7f09031d;
    public static int view_7f0903d6 = 0x7f0903d6;

    public static int view_7f09007e = 0x7f09007e;
    public static int view_7f0900c6 = 0x7f0900c6;
    public static int view_7f09013e = 0x7f09013e;
    public static int view_7f0901c0 = 0x7f0901c0;
    public static int view_7f09023d = 0x7f09023d;
    public static int view_7f0902bc = 0x7f0902bc;
    public static int view_7f09031e = 0x7f09031e;
    public static int view_7f0903d7 = 0x7f0903d7;

    public static int view_7f090084 = 0x7f090084;
    public static int view_7f0900cc = 0x7f0900cc;
    public static int view_7f09013f = 0x7f09013f;
    public static int view_7f0901c1 = 0x7f0901c1;
    public static int view_7f09023e = 0x7f09023e;
    public static int view_7f0902bd = 0x7f0902bd;
    public static int view_7f09031f = 0x7f09031f;
    public static int view_7f0903d8 = 0x7f0903d8;

    public static int view_7f090085 = 0x7f090085;
    public static int view_7f0900d0 = 0x7f0900d0;
    public static int view_7f090140 = 0x7f090140;
    public static int view_7f0901c3 = 0x7f0901c3;
    public static int view_7f09023f = 0x7f09023f;
    public static int view_7f0902be = 0x7f0902be;
    public static int view_7f090320 = 0x7f090320;
    public static int view_7f0903d9 = 0x7f0903d9;

    public static int view_7f090087 = 0x7f090087;
    public static int view_7f0900d5 = 0x7f0900d5;
    public static int view_7f090146 = 0x7f090146;
    public static int view_7f0901c4 = 0x7f0901c4;
    public static int view_7f090258 = 0x7f090258;
    public static int view_7f0902bf = 0x7f0902bf;
    public static int view_7f090327 = 0x7f090327;
    public static int view_7f0903dd = 0x7f0903dd;

    public static int view_7f090089 = 0x7f090089;
    public static int view_7f0900da = 0x7f0900da;
    public static int view_7f090149 = 0x7f090149;
    public static int view_7f0901c5 = 0x7f0901c5;
    public static int view_7f090259 = 0x7f090259;
    public static int view_7f0902c1 = 0x7f0902c1;
    public static int view_7f09032c = 0x7f09032c;
    public static int view_7f0903de = 0x7f0903de;

    /**
     * The name is the only label a literal has. Editing the value without its name leaves digits
     * in the name that no longer match, and a later search by those digits lands on the wrong
     * field.
     */
    public static int view_7f090090 = 0x7f090090;
    public static int view_7f0900db = 0x7f0900db;
    public static int view_7f09014c = 0x7f09014c;
    public static int view_7f0901c8 = 0x7f0901c8;
    public static int view_7f090261 = 0x7f090261;
    public static int view_7f0902c2 = 0x7f0902c2;
    public static int view_7f09032f = 0x7f09032f;
    public static int view_7f0903e0 = 0x7f0903e0;

    public static int view_7f090091 = 0x7f090091;
    public static int view_7f0900de = 0x7f0900de;
    public static int view_7f09014d = 0x7f09014d;
    public static int view_7f0901c9 = 0x7f0901c9;
    public static int view_7f090263 = 0x7f090263;
    public static int view_7f0902c3 = 0x7f0902c3;
    public static int view_7f090330 = 0x7f090330;
    public static int view_7f0903e2 = 0x7f0903e2;

    public static int view_7f090092 = 0x7f090092;
    public static int view_7f0900e1 = 0x7f0900e1;
    public static int view_7f09014e = 0x7f09014e;
    public static int view_7f0901cc = 0x7f0901cc;
    public static int view_7f090264 = 0x7f090264;
    public static int view_7f0902c4 = 0x7f0902c4;
    public static int view_7f090332 = 0x7f090332;
    public static int view_7f0903e3 = 0x7f0903e3;

    public static int view_7f090093 = 0x7f090093;
    public static int view_7f0900e3 = 0x7f0900e3;
    public static int view_7f090153 = 0x7f090153;
    public static int view_7f0901cd = 0x7f0901cd;
    public static int view_7f090268 = 0x7f090268;
    public static int view_7f0902c5 = 0x7f0902c5;
    public static int view_7f090333 = 0x7f090333;
    public static int view_7f0903e5 = 0x7f0903e5;

    public static int view_7f090094 = 0x7f090094;
    public static int view_7f0900e4 = 0x7f0900e4;
    public static int view_7f090154 = 0x7f090154;
    public static int view_7f0901ce = 0x7f0901ce;
    public static int view_7f09026e = 0x7f09026e;
    public static int view_7f0902c6 = 0x7f0902c6;
    public static int view_7f090334 = 0x7f090334;
    public static int view_7f0903e6 = 0x7f0903e6;

    public static int view_7f090095 = 0x7f090095;
    public static int view_7f0900e5 = 0x7f0900e5;
    public static int view_7f090155 = 0x7f090155;
    public static int view_7f0901d4 = 0x7f0901d4;
    public static int view_7f090278 = 0x7f090278;
    public static int view_7f0902c7 = 0x7f0902c7;
    public static int view_7f090335 = 0x7f090335;
    public static int view_7f0903e8 = 0x7f0903e8;

    public static int view_7f090096 = 0x7f090096;
    public static int view_7f0900e6 = 0x7f0900e6;
    public static int view_7f090156 = 0x7f090156;
    public static int view_7f0901d7 = 0x7f0901d7;
    public static int view_7f090279 = 0x7f090279;
    public static int view_7f0902c8 = 0x7f0902c8;
    public static int view_7f090336 = 0x7f090336;
    public static int view_7f0903e9 = 0x7f0903e9;

    public static int view_7f090097 = 0x7f090097;
    public static int view_7f0900e9 = 0x7f0900e9;
    public static int view_7f090158 = 0x7f090158;
    public static int view_7f0901d9 = 0x7f0901d9;
    public static int view_7f09027b = 0x7f09027b;
    public static int view_7f0902ca = 0x7f0902ca;
    public static int view_7f090337 = 0x7f090337;
    public static int view_7f0903ea = 0x7f0903ea;

    public static int view_7f090098 = 0x7f090098;
    public static int view_7f0900ea = 0x7f0900ea;
    public static int view_7f090159 = 0x7f090159;
    public static int view_7f0901dc = 0x7f0901dc;
    public static int view_7f09027c = 0x7f09027c;
    public static int view_7f0902cc = 0x7f0902cc;
    public static int view_7f090339 = 0x7f090339;
    public static int view_7f0903eb = 0x7f0903eb;

    public static int view_7f090099 = 0x7f090099;
    public static int view_7f0900eb = 0x7f0900eb;
    public static int view_7f09015c = 0x7f09015c;
    public static int view_7f0901dd = 0x7f0901dd;
    public static int view_7f09027f = 0x7f09027f;
    public static int view_7f0902ce = 0x7f0902ce;
    public static int view_7f090343 = 0x7f090343;
    public static int view_7f0903ec = 0x7f0903ec;

    /**
     * Because the fields are mutable, a reassignment by any class changes the value that every
     * later reader of the field sees. Code that copied the old number into a local variable or a
     * stored listener keeps using the old number.
     */
    public static int view_7f09009a = 0x7f09009a;
    public static int view_7f0900ed = 0x7f0900ed;
    public static int view_7f09015d = 0x7f09015d;
    public static int view_7f0901de = 0x7f0901de;
    public static int view_7f090280 = 0x7f090280;
    public static int view_7f0902cf = 0x7f0902cf;
    public static int view_7f09034d = 0x7f09034d;
    public static int view_7f0903ed = 0x7f0903ed;

    public static int view_7f09009b = 0x7f09009b;
    public static int view_7f0900ee = 0x7f0900ee;
    public static int view_7f09015e = 0x7f09015e;
    public static int view_7f0901df = 0x7f0901df;
    public static int view_7f090281 = 0x7f090281;
    public static int view_7f0902d0 = 0x7f0902d0;
    public static int view_7f09034f = 0x7f09034f;
    public static int view_7f0903f0 = 0x7f0903f0;

    public static int view_7f09009c = 0x7f09009c;
    public static int view_7f0900ef = 0x7f0900ef;
    public static int view_7f09015f = 0x7f09015f;
    public static int view_7f0901e2 = 0x7f0901e2;
    public static int view_7f090282 = 0x7f090282;
    public static int view_7f0902d1 = 0x7f0902d1;
    public static int view_7f090352 = 0x7f090352;
    public static int view_7f0903f2 = 0x7f0903f2;

    public static int view_7f09009d = 0x7f09009d;
    public static int view_7f0900f0 = 0x7f0900f0;
    public static int view_7f090160 = 0x7f090160;
    public static int view_7f0901e4 = 0x7f0901e4;
    public static int view_7f090283 = 0x7f090283;
    public static int view_7f0902d2 = 0x7f0902d2;
    public static int view_7f09035a = 0x7f09035a;
    public static int view_7f0903fb = 0x7f0903fb;

    public static int view_7f09009e = 0x7f09009e;
    public static int view_7f0900f1 = 0x7f0900f1;
    public static int view_7f090162 = 0x7f090162;
    public static int view_7f0901e5 = 0x7f0901e5;
    public static int view_7f090284 = 0x7f090284;
    public static int view_7f0902d4 = 0x7f0902d4;
    public static int view_7f09035b = 0x7f09035b;
    public static int view_7f0903fc = 0x7f0903fc;

    public static int view_7f09009f = 0x7f09009f;
    public static int view_7f0900f3 = 0x7f0900f3;
    public static int view_7f090163 = 0x7f090163;
    public static int view_7f0901e6 = 0x7f0901e6;
    public static int view_7f090286 = 0x7f090286;
    public static int view_7f0902d5 = 0x7f0902d5;
    public static int view_7f09035c = 0x7f09035c;
    public static int view_7f0903fe = 0x7f0903fe;

    public static int view_7f0900a0 = 0x7f0900a0;
    public static int view_7f0900f6 = 0x7f0900f6;
    public static int view_7f090164 = 0x7f090164;
    public static int view_7f0901e7 = 0x7f0901e7;
    public static int view_7f090287 = 0x7f090287;
    public static int view_7f0902d6 = 0x7f0902d6;
    public static int view_7f09035d = 0x7f09035d;
    public static int view_7f090401 = 0x7f090401;

    public static int view_7f0900a1 = 0x7f0900a1;
    public static int view_7f0900fa = 0x7f0900fa;
    public static int view_7f09016b = 0x7f09016b;
    public static int view_7f0901e8 = 0x7f0901e8;
    public static int view_7f09028a = 0x7f09028a;
    public static int view_7f0902d7 = 0x7f0902d7;
    public static int view_7f09035e = 0x7f09035e;
    public static int view_7f090402 = 0x7f090402;

    /**
     * A view's getId() result and these fields are plain ints, so compare them with ==; no equals
     * call or boxing into Integer is needed.
     */
    public static int view_7f090005 = 0x7f090005;
    public static int view_7f0900a2 = 0x7f0900a2;
    public static int view_7f0900fc = 0x7f0900fc;
    public static int view_7f090176 = 0x7f090176;
    public static int view_7f0901f2 = 0x7f0901f2;
    public static int view_7f09028d = 0x7f09028d;
    public static int view_7f0902d9 = 0x7f0902d9;
    public static int view_7f09035f = 0x7f09035f;
    public static int view_7f090404 = 0x7f090404;

    public static int view_7f090006 = 0x7f090006;
    public static int view_7f0900a3 = 0x7f0900a3;
    public static int view_7f0900fe = 0x7f0900fe;
    public static int view_7f090177 = 0x7f090177;
    public static int view_7f0901f3 = 0x7f0901f3;
    public static int view_7f09028e = 0x7f09028e;
    public static int view_7f0902da = 0x7f0902da;
    public static int view_7f090361 = 0x7f090361;
    public static int view_7f090405 = 0x7f090405;

    public static int view_7f090010 = 0x7f090010;
    public static int view_7f0900a4 = 0x7f0900a4;
    public static int view_7f090100 = 0x7f090100;
    public static int view_7f090178 = 0x7f090178;
    public static int view_7f0901f7 = 0x7f0901f7;
    public static int view_7f09028f = 0x7f09028f;
    public static int view_7f0902dc = 0x7f0902dc;
    public static int view_7f090367 = 0x7f090367;
    public static int view_7f090406 = 0x7f090406;

    public static int view_7f090011 = 0x7f090011;
    public static int view_7f0900a5 = 0x7f0900a5;
    public static int view_7f090101 = 0x7f090101;
    public static int view_7f090179 = 0x7f090179;
    public static int view_7f0901f9 = 0x7f0901f9;
    public static int view_7f090291 = 0x7f090291;
    public static int view_7f0902de = 0x7f0902de;
    public static int view_7f090368 = 0x7f090368;
    public static int view_7f090407 = 0x7f090407;

    public static int view_7f090012 = 0x7f090012;
    public static int view_7f0900a6 = 0x7f0900a6;
    public static int view_7f090102 = 0x7f090102;
    public static int view_7f09017a = 0x7f09017a;
    public static int view_7f0901fa = 0x7f0901fa;
    public static int view_7f090296 = 0x7f090296;
    public static int view_7f0902df = 0x7f0902df;
    public static int view_7f090369 = 0x7f090369;
    public static int view_7f090408 = 0x7f090408;

    public static int view_7f090014 = 0x7f090014;
    public static int view_7f0900a7 = 0x7f0900a7;
    public static int view_7f090103 = 0x7f090103;
    public static int view_7f09017d = 0x7f09017d;
    public static int view_7f0901fb = 0x7f0901fb;
    public static int view_7f090297 = 0x7f090297;
    public static int view_7f0902e0 = 0x7f0902e0;
    public static int view_7f09036c = 0x7f09036c;
    public static int view_7f090409 = 0x7f090409;

    /**
     * This class does not enforce uniqueness. If a literal here equals a value that a named field
     * below copies, both fields match the same view.
     */
    public static int view_7f090036 = 0x7f090036;
    public static int view_7f0900a8 = 0x7f0900a8;
    public static int view_7f090106 = 0x7f090106;
    public static int view_7f09017e = 0x7f09017e;
    public static int view_7f0901fc = 0x7f0901fc;
    public static int view_7f090298 = 0x7f090298;
    public static int view_7f0902e1 = 0x7f0902e1;
    public static int view_7f09036d = 0x7f09036d;
    public static int view_7f09040c = 0x7f09040c;

    public static int view_7f09003a = 0x7f09003a;
    public static int view_7f0900a9 = 0x7f0900a9;
    public static int view_7f09010a = 0x7f09010a;
    public static int view_7f090180 = 0x7f090180;
    public static int view_7f0901fd = 0x7f0901fd;
    public static int view_7f090299 = 0x7f090299;
    public static int view_7f0902e5 = 0x7f0902e5;
    public static int view_7f09036e = 0x7f09036e;
    public static int view_7f09040d = 0x7f09040d;

    public static int view_7f09003b = 0x7f09003b;
    public static int view_7f0900aa = 0x7f0900aa;
    public static int view_7f09010b = 0x7f09010b;
    public static int view_7f090181 = 0x7f090181;
    public static int view_7f0901fe = 0x7f0901fe;
    public static int view_7f09029a = 0x7f09029a;
    public static int view_7f0902e6 = 0x7f0902e6;
    public static int view_7f09036f = 0x7f09036f;
    public static int view_7f09040e = 0x7f09040e;

    public static int view_7f09004f = 0x7f09004f;
    public static int view_7f0900ab = 0x7f0900ab;
    public static int view_7f09010c = 0x7f09010c;
    public static int view_7f090184 = 0x7f090184;
    public static int view_7f090200 = 0x7f090200;
    public static int view_7f09029e = 0x7f09029e;
    public static int view_7f0902e7 = 0x7f0902e7;
    public static int view_7f090370 = 0x7f090370;
    public static int view_7f09040f = 0x7f09040f;

    public static int view_7f090050 = 0x7f090050;
    public static int view_7f0900ac = 0x7f0900ac;
    public static int view_7f09010d = 0x7f09010d;
    public static int view_7f090185 = 0x7f090185;
    public static int view_7f090201 = 0x7f090201;
    public static int view_7f0902a1 = 0x7f0902a1;
    public static int view_7f0902e8 = 0x7f0902e8;
    public static int view_7f090374 = 0x7f090374;
    public static int view_7f090410 = 0x7f090410;

    public static int view_7f090051 = 0x7f090051;
    public static int view_7f0900ad = 0x7f0900ad;
    public static int view_7f09010e = 0x7f09010e;
    public static int view_7f090186 = 0x7f090186;
    public static int view_7f090202 = 0x7f090202;
    public static int view_7f0902a2 = 0x7f0902a2;
    public static int view_7f0902e9 = 0x7f0902e9;
    public static int view_7f090375 = 0x7f090375;
    public static int view_7f090411 = 0x7f090411;

    public static int view_7f090052 = 0x7f090052;
    public static int view_7f0900b0 = 0x7f0900b0;
    public static int view_7f090110 = 0x7f090110;
    public static int view_7f09018a = 0x7f09018a;
    public static int view_7f090203 = 0x7f090203;
    public static int view_7f0902a3 = 0x7f0902a3;
    public static int view_7f0902eb = 0x7f0902eb;
    public static int view_7f090377 = 0x7f090377;
    public static int view_7f090412 = 0x7f090412;

    public static int view_7f090053 = 0x7f090053;
    public static int view_7f0900b1 = 0x7f0900b1;
    public static int view_7f090115 = 0x7f090115;
    public static int view_7f09018f = 0x7f09018f;
    public static int view_7f090206 = 0x7f090206;
    public static int view_7f0902a4 = 0x7f0902a4;
    public static int view_7f0902ec = 0x7f0902ec;
    public static int view_7f090378 = 0x7f090378;
    public static int view_7f090429 = 0x7f090429;

    /**
     * Every literal in this block begins with 7f09, so each is below 0x80000000 and positive as an
     * int. None can therefore equal View.NO_ID, the -1 that getId() returns for a view without an
     * id.
     */
    public static int view_7f090054 = 0x7f090054;
    public static int view_7f0900b3 = 0x7f0900b3;
    public static int view_7f090118 = 0x7f090118;
    public static int view_7f090191 = 0x7f090191;
    public static int view_7f09020a = 0x7f09020a;
    public static int view_7f0902a6 = 0x7f0902a6;
    public static int view_7f0902ed = 0x7f0902ed;
    public static int view_7f090379 = 0x7f090379;
    public static int view_7f09042c = 0x7f09042c;

    public static int view_7f090057 = 0x7f090057;
    public static int view_7f0900b4 = 0x7f0900b4;
    public static int view_7f090119 = 0x7f090119;
    public static int view_7f090192 = 0x7f090192;
    public static int view_7f09020b = 0x7f09020b;
    public static int view_7f0902a7 = 0x7f0902a7;
    public static int view_7f0902ee = 0x7f0902ee;
    public static int view_7f09037a = 0x7f09037a;
    public static int view_7f09042d = 0x7f09042d;

    public static int view_7f090058 = 0x7f090058;
    public static int view_7f0900b5 = 0x7f0900b5;
    public static int view_7f09011a = 0x7f09011a;
    public static int view_7f090193 = 0x7f090193;
    public static int view_7f090223 = 0x7f090223;
    public static int view_7f0902a8 = 0x7f0902a8;
    public static int view_7f0902f0 = 0x7f0902f0;
    public static int view_7f09037b = 0x7f09037b;
    public static int view_7f09042e = 0x7f09042e;

    public static int view_7f09005a = 0x7f09005a;
    public static int view_7f0900b6 = 0x7f0900b6;
    public static int view_7f09011b = 0x7f09011b;
    public static int view_7f090194 = 0x7f090194;
    public static int view_7f090224 = 0x7f090224;
    public static int view_7f0902ac = 0x7f0902ac;
    public static int view_7f0902f1 = 0x7f0902f1;
    public static int view_7f09037c = 0x7f09037c;
    public static int view_7f09042f = 0x7f09042f;

    public static int view_7f09005d = 0x7f09005d;
    public static int view_7f0900b7 = 0x7f0900b7;
    public static int view_7f09011c = 0x7f09011c;
    public static int view_7f090198 = 0x7f090198;
    public static int view_7f090225 = 0x7f090225;
    public static int view_7f0902ad = 0x7f0902ad;
    public static int view_7f0902f2 = 0x7f0902f2;
    public static int view_7f09037e = 0x7f09037e;

    public static int view_7f090060 = 0x7f090060;
    public static int view_7f0900b8 = 0x7f0900b8;
    public static int view_7f09011d = 0x7f09011d;
    public static int view_7f09019a = 0x7f09019a;
    public static int view_7f090226 = 0x7f090226;
    public static int view_7f0902af = 0x7f0902af;
    public static int view_7f0902fb = 0x7f0902fb;
    public static int view_7f09037f = 0x7f09037f;

    public static int view_7f090061 = 0x7f090061;
    public static int view_7f0900b9 = 0x7f0900b9;
    public static int view_7f09011e = 0x7f09011e;
    public static int view_7f09019b = 0x7f09019b;
    public static int view_7f09022a = 0x7f09022a;
    public static int view_7f0902b1 = 0x7f0902b1;
    public static int view_7f0902fd = 0x7f0902fd;
    public static int view_7f090380 = 0x7f090380;

    /**
     * The literal values in this block run from 0x7f090005 up to 0x7f09042f. A new literal outside
     * that span still compiles, because nothing here checks the range.
     */
    public static int view_7f09006b = 0x7f09006b;
    public static int view_7f0900ba = 0x7f0900ba;
    public static int view_7f090125 = 0x7f090125;
    public static int view_7f0901a2 = 0x7f0901a2;
    public static int view_7f09022b = 0x7f09022b;
    public static int view_7f0902b2 = 0x7f0902b2;
    public static int view_7f0902fe = 0x7f0902fe;
    public static int view_7f090381 = 0x7f090381;

    public static int view_7f09006e = 0x7f09006e;
    public static int view_7f0900bb = 0x7f0900bb;
    public static int view_7f090126 = 0x7f090126;
    public static int view_7f0901a4 = 0x7f0901a4;
    public static int view_7f09022c = 0x7f09022c;
    public static int view_7f0902b3 = 0x7f0902b3;
    public static int view_7f0902ff = 0x7f0902ff;
    public static int view_7f090390 = 0x7f090390;

    public static int view_7f090071 = 0x7f090071;
    public static int view_7f0900bc = 0x7f0900bc;
    public static int view_7f09012a = 0x7f09012a;
    public static int view_7f0901a5 = 0x7f0901a5;
    public static int view_7f09022d = 0x7f09022d;
    public static int view_7f0902b6 = 0x7f0902b6;
    public static int view_7f090300 = 0x7f090300;
    public static int view_7f090391 = 0x7f090391;

    public static int view_7f090072 = 0x7f090072;
    public static int view_7f0900bd = 0x7f0900bd;
    public static int view_7f09012f = 0x7f09012f;
    public static int view_7f0901a6 = 0x7f0901a6;
    public static int view_7f090231 = 0x7f090231;
    public static int view_7f0902b7 = 0x7f0902b7;
    public static int view_7f090301 = 0x7f090301;
    public static int view_7f0903a0 = 0x7f0903a0;

    public static int view_7f090073 = 0x7f090073;
    public static int view_7f0900c0 = 0x7f0900c0;
    public static int view_7f090139 = 0x7f090139;
    public static int view_7f0901a9 = 0x7f0901a9;
    public static int view_7f090232 = 0x7f090232;
    public static int view_7f0902b8 = 0x7f0902b8;
    public static int view_7f090302 = 0x7f090302;
    public static int view_7f0903d3 = 0x7f0903d3;

    /**
     * From here on, each value is copied from a named id constant, so a removed or renamed id
     * stops this file from compiling, which the literals above cannot do. Many field names are the
     * camelCase form of their id, as connectTo is of connect_to, but several are not. Trace a
     * field by the id on the right-hand side, not by its own name.
     */
    public static int connectTo = R.id.connect_to;
    public static int login = R.id.login;
    public static int password = R.id.password;
    public static int note = R.id.note;
    public static int connectButton = R.id.connect_button;
    public static int saveButton = R.id.save_button;
    public static int romonButton = R.id.romon_button;
    public static int romonButtonLayout = R.id.romon_button_layout;
    public static int keepPassword = R.id.keep_password;
    public static int romonAgentLayout = R.id.romon_agent_layout;
    public static int romonAgentSuggestions = R.id.romon_agent_suggestions;
    public static int romonAgent = R.id.romon_agent;
    /**
     * Android allows generic ids such as name, count, edit, header and body to be declared in
     * several layouts. A lookup with one of them searches only the view tree it is called on, so
     * the caller's choice of root view decides which layout's view is returned.
     */
    public static int name = R.id.name;
    public static int count = R.id.count;
    public static int expand = R.id.expand;
    /**
     * ViewIds.header is a view id, while LayoutIds.header is a layout id with an unrelated value.
     * Where both classes are in use, qualify the name with the class, because static imports of
     * both would make header ambiguous.
     */
    public static int header = R.id.header;
    public static int body = R.id.body;
    public static int footer = R.id.footer;
    public static int address = R.id.address;
    public static int identity = R.id.identity;
    public static int agent = R.id.agent;
    public static int group = R.id.group;
    public static int agentContainer = R.id.agent_container;
    public static int groupPadding = R.id.group_padding;
    public static int edit = R.id.edit;
    public static int groupSuggestions = R.id.group_suggestions;

    /**
     * The settings rows, switches and texts below are plain view ids. A click handler that tells
     * them apart by comparing getId() with these fields has to use an if chain, because non-final
     * fields cannot be case labels.
     */
    public static int bugReportRow = R.id.bug_report_row;
    public static int cdbPick = R.id.cdb_pick;
    public static int cdbRow = R.id.cdb_row;
    public static int cdbStatusText = R.id.cdb_status_text;
    public static int clearFilesRow = R.id.clear_files_row;
    public static int crashlyticsRow = R.id.crashlytics_row;
    public static int crashlyticsSwitch = R.id.crashlytics_switch;
    public static int encodingRow = R.id.encoding_row;
    public static int encodingText = R.id.encoding_text;
    public static int encryptedRow = R.id.encrypted_row;
    public static int exportRow = R.id.export_row;
    public static int garminRow = R.id.garmin_row;
    public static int hiddenRow = R.id.hidden_row;
    public static int hintText = R.id.hint_text;
    public static int importRow = R.id.import_row;
    public static int languageRow = R.id.language_row;
    public static int languageText = R.id.language_text;
    public static int passwordRow = R.id.password_row;
    /**
     * radioFile and radioNone are distinct ids, so a radio group's checked id can be compared with
     * each of them. A result equal to neither means another button, or no selection when the group
     * reports -1.
     */
    public static int radioFile = R.id.radio_file;
    public static int radioNone = R.id.radio_none;
    public static int resetRow = R.id.reset_row;
    public static int romonRow = R.id.romon_row;
    public static int romonSwitch = R.id.romon_switch;
    public static int sharedSwitch = R.id.shared_switch;
    public static int showNoteRow = R.id.show_note_row;
    public static int showNoteSwitch = R.id.show_note_switch;
    public static int spinner = R.id.spinner;
    public static int statusText = R.id.status_text;
    public static int themeNameText = R.id.theme_name_text;
    public static int themeOverrideSwitch = R.id.theme_override_switch;
    public static int themeRow = R.id.theme_row;
    public static int toggleRow = R.id.toggle_row;
    public static int toolbar = R.id.toolbar;
    public static int watchtikRow = R.id.watchtik_row;

    /**
     * editText copies edit_text, which is a different id from the edit id copied by the edit field
     * above, so the two fields do not find the same view.
     */
    public static int label = R.id.label;
    public static int fieldsLayout = R.id.fields_layout;
    public static int expandButton = R.id.expand_button;
    public static int expandToggle = R.id.expand_toggle;
    public static int dropdownButton = R.id.dropdown_button;
    public static int activateButton = R.id.activate_button;
    public static int linkButton = R.id.link_button;
    public static int copyButton = R.id.copy_button;
    public static int prefixText = R.id.prefix_text;
    public static int postfixText = R.id.postfix_text;
    public static int errorText = R.id.error_text;
    public static int editText = R.id.edit_text;
    public static int readOnlyText = R.id.read_only_text;
    public static int passwordToggle = R.id.password_toggle;
    public static int fieldImage = R.id.field_image;
    public static int fieldText = R.id.field_text;
    public static int button = R.id.button;
    public static int background = R.id.background;
    public static int canvasArea = R.id.canvas_area;
    public static int scrollCanvas = R.id.scroll_canvas;
    /**
     * buttonCtrl, buttonTab and the four arrow buttons hold separate ids. A single click listener
     * shared among them has to tell them apart by comparing getId() with each field in turn.
     */
    public static int buttonCtrl = R.id.button_ctrl;
    public static int buttonTab = R.id.button_tab;
    public static int buttonUp = R.id.button_up;
    public static int buttonDown = R.id.button_down;
    public static int buttonLeft = R.id.button_left;
    public static int buttonRight = R.id.button_right;
    public static int ctrlBkg = R.id.ctrl_bkg;
    public static int buttonSettings = R.id.button_settings;
    public static int previewContainer = R.id.preview_container;
    public static int fontSizeEdit = R.id.font_size_edit;
    public static int buttonFontUp = R.id.button_font_up;
    public static int buttonFontDown = R.id.button_font_down;
    public static int pasteTextButton = R.id.paste_text_button;
    public static int pasteFileButton = R.id.paste_file_button;
    /**
     * header2 is an id of its own, not an alias of header. A lookup with header does not find
     * views that carry header2, and the reverse also holds.
     */
    public static int header2 = R.id.header2;
    public static int line1 = R.id.line1;
    public static int line2 = R.id.line2;
    public static int leftImage = R.id.left_image;
    public static int rightImage = R.id.right_image;
    public static int titleText = R.id.title_text;
    public static int addressText = R.id.address_text;
    /**
     * info, info2 and info3 are three distinct ids. Each needs its own lookup, and the numeric
     * suffix is only part of the id name.
     */
    public static int info = R.id.info;
    public static int info2 = R.id.info2;
    public static int info3 = R.id.info3;
    public static int btnExit = R.id.btn_exit;
    public static int btnAdvanced = R.id.btn_advanced;
    public static int cpu = R.id.cpu;
    public static int memory = R.id.memory;
    public static int uptime = R.id.uptime;
    public static int version = R.id.version;
    public static int qrTarget = R.id.qr_target;
    public static int infoText = R.id.info_text;
    public static int permsButton = R.id.perms_button;
    public static int permsButtonContainer = R.id.perms_button_container;
    public static int surfaceView = R.id.surface_view;
    /**
     * The ids behind messageText, progressBar, confirmButton and cancelButton are copied again by
     * snake_case fields at the end of the class, so each of these views has two field names.
     */
    public static int messageText = R.id.message_text;
    public static int progressBar = R.id.progress_bar;
    public static int confirmButton = R.id.confirm_button;
    public static int cancelButton = R.id.cancel_button;
    public static int urlButton = R.id.url_button;
    public static int helpLink = R.id.help_link;
    /**
     * menuContainer copies menuFrame, a name unlike the field's. From here on, several ids are
     * themselves camelCase, such as listView, backButton and searchView, so a layout must declare
     * the id with exactly that spelling, with no underscores.
     */
    public static int menuContainer = R.id.menuFrame;
    public static int listView = R.id.listView;
    public static int safemode = R.id.safemode;
    public static int backButton = R.id.backButton;
    public static int icon = R.id.icon;
    public static int right = R.id.right;
    public static int title = R.id.title;
    public static int description = R.id.description;
    /**
     * This itemCount is a view id, while StringIds.itemCount is a plurals id with an unrelated
     * value. Passing one where the other is expected still compiles, since both are int, but it
     * looks up the wrong kind of resource.
     */
    public static int itemCount = R.id.itemCount;
    public static int searchButton = R.id.searchButton;
    public static int searchTitle = R.id.searchTitle;
    public static int searchView = R.id.searchView;
    /**
     * topContainer through secondButton copy the command_ ids, so their field names share no word
     * with their ids. A search for command_ finds the layout side of all seven.
     */
    public static int topContainer = R.id.command_inputs;
    public static int bottomContainer = R.id.command_outputs;
    public static int titleView = R.id.command_title;
    public static int statusView = R.id.command_status;
    public static int descriptionView = R.id.command_description;
    public static int actionButton = R.id.command_action;
    public static int secondButton = R.id.command_second;
    public static int itemsFound = R.id.items_found;
    public static int loadingItems = R.id.loading_items;
    /**
     * The filter field, operator, value, paste and button ids appear next to filterContainer. A
     * lookup started on the container's view searches only that view and the views nested inside
     * it.
     */
    public static int filterContainer = R.id.filter_container;
    public static int filterField = R.id.filter_field;
    public static int filterOperator = R.id.filter_operator;
    public static int filterValue = R.id.filter_value;
    public static int filterPaste = R.id.filter_paste;
    public static int filterButton = R.id.filter_button;
    public static int subtitle = R.id.subtitle;
    public static int searchCount = R.id.search_count;
    public static int level = R.id.level;
    public static int secondary = R.id.secondary;
    /**
     * comment, about, flags, date and message copy ids that start with list_, while the separators
     * below keep names such as comment_sep and flags_sep. A lookup with comment finds the
     * list_comment view, not its separator.
     */
    public static int comment = R.id.list_comment;
    public static int about = R.id.list_about;
    public static int flagsContainer = R.id.flags_container;
    public static int flags = R.id.list_flags;
    public static int date = R.id.list_date;
    public static int message = R.id.list_message;
    public static int rowNumberContainer = R.id.row_number_container;
    public static int rowNumber = R.id.row_number;
    public static int leftButton = R.id.left_button;
    public static int leftAltButton = R.id.left_alt_button;
    public static int commentSep = R.id.comment_sep;
    public static int aboutSep = R.id.about_sep;
    public static int rowSep = R.id.row_sep;
    public static int numSep = R.id.num_sep;
    public static int flagsSep = R.id.flags_sep;
    /**
     * dateText, sizeText, typeText and the camelCase fields that follow use the id's own spelling
     * as the field name, so for these a search by field name also finds the layout side.
     */
    public static int dateText = R.id.dateText;
    public static int sizeText = R.id.sizeText;
    public static int typeText = R.id.typeText;
    public static int path = R.id.path;
    public static int upButton = R.id.upButton;
    public static int fileList = R.id.fileList;
    public static int fileName = R.id.fileName;
    public static int fileIcon = R.id.fileIcon;
    public static int fileRow = R.id.fileRow;
    /**
     * appBar copies the camelCase id appBar, while app_bar in the last group copies app_bar. These
     * are two separate ids and find different views.
     */
    public static int appBar = R.id.appBar;
    public static int cellContainer = R.id.cellContainer;
    public static int customCells = R.id.customCells;
    public static int fabPrimary = R.id.fabPrimary;
    public static int fabSecondary = R.id.fabSecondary;
    public static int flagsText = R.id.flagsText;
    public static int flagsView = R.id.flagsView;
    public static int gearicon = R.id.gearicon;
    public static int itemText = R.id.itemText;
    public static int macText = R.id.macText;
    public static int optionsButton = R.id.optionsButton;
    /**
     * orderByRowIcon and orderByRowText copy sortIcon and sortLabel. Their names share the
     * orderByRow prefix with LayoutIds.orderByRow, which holds sort_row_layout, but the ids
     * themselves use sort names.
     */
    public static int orderByRowIcon = R.id.sortIcon;
    public static int orderByRowText = R.id.sortLabel;
    public static int recyclerView = R.id.recyclerView;
    public static int refreshButton = R.id.refreshButton;
    public static int rightButton = R.id.rightButton;
    public static int secondaryText = R.id.secondaryText;
    public static int signalBar = R.id.signalBar;
    public static int signalText = R.id.signalText;
    public static int ssidText = R.id.ssidText;
    public static int summaryLayout = R.id.summaryLayout;
    public static int summaryLeftColumn = R.id.summaryLeftColumn;
    public static int summaryRightColumn = R.id.summaryRightColumn;
    public static int tableHeaderLayout = R.id.tableHeaderLayout;
    public static int topRowSep = R.id.topRowSep;
    public static int viewPager = R.id.viewPager;
    public static int formContainer = R.id.formContainer;
    /**
     * labelText, valueText and iconImage copy label_text, value_text and icon_image. These ids are
     * separate from the ids behind the label and icon fields, so a view tagged label is not found
     * through labelText.
     */
    public static int labelText = R.id.label_text;
    public static int valueText = R.id.value_text;
    public static int iconImage = R.id.icon_image;
    public static int actionRow = R.id.action_row;
    /**
     * This detailRow is a view id and has no link to LayoutIds.detailRow, which holds a layout id.
     * The actionRow and warningRow fields beside it are also view ids.
     */
    public static int detailRow = R.id.detail_row;
    public static int warningRow = R.id.warning_row;
    public static int editorContainer = R.id.editor_container;
    public static int table = R.id.table;
    public static int graphArea = R.id.graphArea;
    public static int tabs = R.id.tabs;
    public static int passphrase = R.id.passphrase;
    public static int ssid = R.id.ssid;
    public static int ssid5 = R.id.ssid5;
    /**
     * ssid2InputLayout and ssid5InputLayout copy ssid2_input_layout and ssid5_input_layout. The
     * text fields here, however, are ssid and ssid5, and no field here copies an ssid2 id. When
     * pairing an input with its layout, match by the exact id.
     */
    public static int passphraseLayout = R.id.passphrase_layout;
    public static int ssid2InputLayout = R.id.ssid2_input_layout;
    public static int ssid5InputLayout = R.id.ssid5_input_layout;
    public static int ssidLayout = R.id.ssid_layout;
    public static int frequencySpinner = R.id.frequency_spinner;
    /**
     * enabledRadio and disabledRadio, like radioTcp, radioUdp and the three lteRadioAnt fields
     * below, can be compared with a radio group's checked id only in if chains, since these fields
     * cannot be case labels.
     */
    public static int enabledRadio = R.id.enabled_radio;
    public static int disabledRadio = R.id.disabled_radio;
    public static int optionsContainer = R.id.options_container;
    /**
     * tab_layout keeps its id's snake_case name as the field name. The tabs field above copies a
     * different id, so the two are not interchangeable.
     */
    public static int tab_layout = R.id.tab_layout;
    public static int toolsButton = R.id.tools_button;
    public static int fragmentLayoutA = R.id.fragment_layout_a;
    public static int fragmentLayoutB = R.id.fragment_layout_b;
    public static int lteApn = R.id.lte_apn;
    public static int ltePin = R.id.lte_pin;
    /**
     * The field name netModeCheckoxesLayout and the id net_mode_checkboxes_layout are spelled
     * differently, so a text search for one does not find the other.
     */
    public static int netModeCheckoxesLayout = R.id.net_mode_checkboxes_layout;
    public static int networkMode = R.id.network_mode;
    public static int lteRadioAntAuto = R.id.lte_radio_ant_auto;
    public static int lteRadioAntInt = R.id.lte_radio_ant_int;
    public static int lteRadioAntExt = R.id.lte_radio_ant_ext;
    public static int operatorText = R.id.operator_text;
    public static int accessText = R.id.access_text;
    public static int pinStatusText = R.id.pin_status_text;
    public static int pinLayout = R.id.pin_layout;
    public static int apnListButton = R.id.apn_list_button;
    public static int antennaMode = R.id.antenna_mode;
    /**
     * fragmentContainer copies content_frame, so layouts declare this view under the content_frame
     * name, not under the field's name.
     */
    public static int fragmentContainer = R.id.content_frame;
    public static int dstPortText = R.id.dst_port_text;
    public static int protocolText = R.id.protocol_text;
    public static int toAddressText = R.id.to_address_text;
    public static int toPortText = R.id.to_port_text;
    public static int radioTcp = R.id.radio_tcp;
    public static int radioUdp = R.id.radio_udp;
    public static int descrTextinputLayout = R.id.descr_textinput_layout;
    public static int toAddressTextinputLayout = R.id.to_address_textinput_layout;
    public static int dstPortTextinputLayout = R.id.dst_port_textinput_layout;
    public static int toPortTextinputLayout = R.id.to_port_textinput_layout;
    /**
     * itemList copies item_list, which is distinct from the listView and fileList ids above, so
     * each of the three names a different list view.
     */
    public static int itemList = R.id.item_list;
    public static int buttonBar = R.id.button_bar;
    public static int fab = R.id.fab;
    public static int miniFab = R.id.miniFab;
    /**
     * backBtn copies backButton, the same id as the backButton field above, so both names find the
     * same view. Changing either line alone makes the two fields differ.
     */
    public static int backBtn = R.id.backButton;
    public static int infoButton = R.id.info_button;
    // the eSIM screens' bindings (app/ui/binding)
    public static int action_button = R.id.action_button;
    /**
     * app_bar holds a different id from appBar above, so code written against one layout's
     * spelling does not find the other layout's app bar.
     */
    public static int app_bar = R.id.app_bar;
    /**
     * cancel_button and confirm_button repeat the ids held by cancelButton and confirmButton. Code
     * that mixes the two spellings therefore still matches the same view.
     */
    public static int cancel_button = R.id.cancel_button;
    public static int confirm_button = R.id.confirm_button;
    public static int content_layout = R.id.content_layout;
    public static int date_button = R.id.date_button;
    public static int first_input_layout = R.id.first_input_layout;
    public static int first_spinner = R.id.first_spinner;
    public static int first_spinner_layout = R.id.first_spinner_layout;
    public static int floating_button = R.id.floating_button;
    public static int icon_text = R.id.icon_text;
    public static int image = R.id.image;
    /**
     * info_text repeats infoText's id. icon_text and image are ids of their own and have no link
     * to iconImage or icon.
     */
    public static int info_text = R.id.info_text;
    public static int main_button = R.id.main_button;
    public static int main_switch = R.id.main_switch;
    /**
     * message_text repeats messageText's id, so a change to message_text in the layouts affects
     * lookups through both fields.
     */
    public static int message_text = R.id.message_text;
    public static int option_button = R.id.option_button;
    public static int option_image_button = R.id.option_image_button;
    public static int option_layout = R.id.option_layout;
    public static int option_switch = R.id.option_switch;
    /**
     * progress_bar repeats progressBar's id, while status_progress_bar below is a separate id. A
     * view carries one id, so a lookup with one of these never returns the view tagged with the
     * other.
     */
    public static int progress_bar = R.id.progress_bar;
    public static int progress_layout = R.id.progress_layout;
    /**
     * recycler_view copies a different id from recyclerView, so the two fields find different
     * views. Use the field whose id is declared in the layout being searched.
     */
    public static int recycler_view = R.id.recycler_view;
    public static int second_input_layout = R.id.second_input_layout;
    public static int second_spinner = R.id.second_spinner;
    public static int second_spinner_layout = R.id.second_spinner_layout;
    public static int status_layout = R.id.status_layout;
    public static int status_progress_bar = R.id.status_progress_bar;
    public static int status_progress_text = R.id.status_progress_text;
    /**
     * status_text repeats the id behind statusText, and title_text below repeats the one behind
     * titleText. subtitle_text, by contrast, is an id of its own.
     */
    public static int status_text = R.id.status_text;
    public static int subtitle_text = R.id.subtitle_text;
    public static int title_text = R.id.title_text;
    public static int toolbar_button = R.id.toolbar_button;
    public static int toolbar_layout = R.id.toolbar_layout;
    /**
     * toolbar_title, toolbar_layout and toolbar_button are distinct from the toolbar id copied by
     * the toolbar field, so none of them finds that view.
     */
    public static int toolbar_title = R.id.toolbar_title;
}
