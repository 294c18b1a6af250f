/*
 * Collects attribute resource ids as public static ints. Some are literal hexadecimal values that
 * all begin 0x7f04, and some are copied from the app's generated R.attr or the framework's
 * android.R.attr. Several names read the same source attribute, so they hold the same id unless
 * one is reassigned at runtime. None of the fields is final.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Declared abstract with no abstract members, so the class is only read through its static fields.
 * Because the fields are not final, they are not constant expressions and cannot be used as switch
 * case labels.
 */
public abstract class AttrIds {
    public static int attrB = 0x7f0400f3;
    public static int attrC = 0x7f0400f6;
    public static int attrD = 0x7f0400f7;
    public static int attrE = 0x7f0400f8;
    public static int attrF = 0x7f0400fb;
    public static int attrG = 0x7f0400ff;
    public static int attrH = 0x7f040101;
    public static int attrI = 0x7f040104;
    public static int attrJ = 0x7f040109;
    public static int attrK = 0x7f04010a;
    public static int attrL = 0x7f04010d;
    public static int attrM = 0x7f04010e;
    public static int attrN = 0x7f04010f;
    public static int attrO = 0x7f040110;
    public static int attrP = 0x7f040111;
    public static int attrQ = 0x7f040113;
    public static int attrR = 0x7f04011e;



    public static int attrT = 0x7f040123;
    public static int attrU = 0x7f040124;
    public static int attrV = 0x7f040127;
    public static int attrW = 0x7f04012a;
    public static int attrX = 0x7f04012b;
    public static int attrY = 0x7f04012d;
    public static int attrExtA = 0x7f040161;
    public static int attrExtB = 0x7f040163;
    public static int attrExtC = 0x7f040164;
    public static int attrExtD = 0x7f040165;
    public static int attrExtE = 0x7f040166;
    public static int attrExtF = 0x7f04016b;
    public static int attrExtG = 0x7f04016c;
    /**
     * attrA, attrS and attrZ are declared after the extended series, but their values still fit
     * the lettered order: attrA 0x7f0400f2 sits just below attrB, and attrS 0x7f04011f sits just
     * above attrR. attrZ 0x7f040155 falls between attrY and attrExtA.
     */
    public static int attrA = 0x7f0400f2;
    public static int attrS = 0x7f04011f;
    public static int attrZ = 0x7f040155;

    /**
     * primaryTextColor, text_color, textColor, listTextColor and labelTextColor all read
     * R.attr.primaryTextColor. toolbarBackground and toolbarColor both read R.attr.colorPrimary.
     */
    public static int primaryTextColor = R.attr.primaryTextColor;
    public static int secondaryTextColor = R.attr.secondaryTextColor;
    public static int toolbarBackground = R.attr.colorPrimary;
    public static int toolbarTextColor = R.attr.toolbarTextColor;
    public static int statusBarColor = R.attr.colorStatusBar;

    public static int text_color = R.attr.primaryTextColor;
    public static int graphColor = R.attr.colorAccent;
    public static int terminalBackground = R.attr.terminalBackground;
    public static int ctrlBkgNormal = R.attr.ctrlBkgNormal;
    public static int ctrlTextNormal = R.attr.ctrlTextNormal;
    public static int ctrlBkgActive = R.attr.ctrlBkgActive;
    public static int ctrlTextActive = R.attr.ctrlTextActive;
    /**
     * iconTint, iconActiveTint, dividerColor and listBackgroundColor come from the framework's
     * android.R.attr. listSeparatorColor and graphColor read the app's R.attr entries of the same
     * names. These are separate attribute ids, so a theme lookup on one can resolve to a different
     * colour than the other.
     */
    public static int iconTint = android.R.attr.colorControlNormal;
    public static int iconActiveTint = android.R.attr.colorAccent;
    public static int textColor = R.attr.primaryTextColor;
    public static int dividerColor = android.R.attr.colorControlHighlight;
    public static int listBackgroundColor = android.R.attr.colorBackground;
    public static int listSeparatorColor = R.attr.colorControlNormal;
    public static int listTextColor = R.attr.primaryTextColor;
    public static int toolbarColor = R.attr.colorPrimary;
    public static int labelTextColor = R.attr.primaryTextColor;
}
