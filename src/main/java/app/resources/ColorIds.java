package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * All values share the high half 0x7f06 and rise in declaration order, but with gaps, so one id
 * cannot be derived from another by adding an offset.
 */
public abstract class ColorIds {
    public static int colorA = 0x7f06001c;
    public static int colorB = 0x7f060027;
    public static int colorC = 0x7f06002f;
    public static int colorD = 0x7f060031;
    public static int colorE = 0x7f060032;
    public static int colorF = 0x7f06003a;
    public static int colorG = 0x7f06003b;
    public static int colorH = 0x7f06003e;
    public static int colorI = 0x7f060053;
    public static int colorJ = 0x7f060055;
    public static int colorK = 0x7f060080;
    public static int colorL = 0x7f060084;
    public static int colorM = 0x7f060089;
    public static int colorN = 0x7f06008a;
    public static int colorO = 0x7f060091;
    /**
     * colorP through colorExtA are contiguous, running 0x7f060093 to 0x7f06009e, which is twelve
     * ids for twelve names.
     */
    public static int colorP = 0x7f060093;
    public static int colorQ = 0x7f060094;
    public static int colorR = 0x7f060095;
    public static int colorS = 0x7f060096;
    public static int colorT = 0x7f060097;
    public static int colorU = 0x7f060098;
    public static int colorV = 0x7f060099;
    public static int colorW = 0x7f06009a;
    public static int colorX = 0x7f06009b;
    public static int colorY = 0x7f06009c;
    public static int colorZ = 0x7f06009d;


    public static int colorExtA = 0x7f06009e;

    /**
     * This is a large jump from colorExtA 0x7f06009e to colorExtB 0x7f0602dc, so offset arithmetic
     * must not cross this boundary.
     */
    public static int colorExtB = 0x7f0602dc;

    public static int colorExtC = 0x7f06031f;
    public static int colorExtD = 0x7f060320;
    public static int colorExtE = 0x7f060321;
    public static int colorExtF = 0x7f06032a;
    public static int colorExtG = 0x7f06032b;
    public static int colorExtH = 0x7f060335;
    public static int colorExtI = 0x7f060336;
    public static int colorExtJ = 0x7f060337;
    public static int colorExtK = 0x7f060338;
    public static int colorExtL = 0x7f060343;
    public static int colorExtM = 0x7f060344;
    public static int colorExtN = 0x7f060346;
    public static int colorExtO = 0x7f06034d;
    public static int colorExtP = 0x7f06034f;
    public static int colorExtQ = 0x7f060351;

    public static int suggestionText = R.color.suggestion_text;

    public static int errorText = R.color.error_text;
}
