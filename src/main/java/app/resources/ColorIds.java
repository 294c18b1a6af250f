/*
 * Maps names to colour resource ids, mixing literal hexadecimal values that begin 0x7f06 with ids
 * copied from the generated R.color class. The lettered fields colorA to colorExtQ come first,
 * followed by the named tint, text and list colours, and several names alias one R entry. Every
 * field is a mutable static int set when the class initializes, so none is a compile-time constant
 * or usable as a switch case label.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

public abstract class ColorIds {
    public static int colorA = R.color.color_a;
    public static int colorB = R.color.color_b;
    public static int colorC = R.color.color_c;
    public static int colorD = R.color.color_d;
    public static int colorE = R.color.color_e;
    public static int colorF = R.color.color_f;
    public static int colorG = R.color.color_g;
    public static int colorH = 0x7f06003e;
    public static int colorI = 0x7f060053;
    public static int colorJ = R.color.color_j;
    public static int colorK = 0x7f060080;
    public static int colorL = R.color.color_l;
    public static int colorM = R.color.color_m;
    public static int colorN = R.color.color_n;
    public static int colorO = 0x7f060091;
    /**
     * colorQ through colorExtA are contiguous, running 0x7f060094 to 0x7f06009e, which is eleven
     * ids for eleven names.
     */
    public static int colorP = R.color.color_p;
    /**
     * colorQ to colorU are literals one apart, 0x7f060094 through 0x7f060098, and the names after
     * them up to colorZ are read from R instead.
     */
    public static int colorQ = 0x7f060094;
    public static int colorR = 0x7f060095;
    public static int colorS = 0x7f060096;
    public static int colorT = 0x7f060097;
    public static int colorU = 0x7f060098;
    public static int colorV = R.color.color_v;
    public static int colorW = R.color.color_w;
    public static int colorX = R.color.color_x;
    public static int colorY = R.color.color_y;
    public static int colorZ = R.color.color_z;


    public static int colorExtA = 0x7f06009e;

    /**
     * colorExtB at 0x7f0602dc lies far past colorExtA at 0x7f06009e, so the lettered literals do
     * not form one continuous range.
     */
    public static int colorExtB = 0x7f0602dc;

    public static int colorExtC = R.color.color_ext_c;
    public static int colorExtD = R.color.color_ext_d;
    public static int colorExtE = 0x7f060321;
    public static int colorExtF = R.color.color_ext_f;
    public static int colorExtG = R.color.color_ext_g;
    /**
     * colorExtH to colorExtK are consecutive literals, 0x7f060335 to 0x7f060338, and colorExtL and
     * colorExtM form another consecutive pair.
     */
    public static int colorExtH = 0x7f060335;
    public static int colorExtI = 0x7f060336;
    public static int colorExtJ = 0x7f060337;
    public static int colorExtK = 0x7f060338;
    public static int colorExtL = 0x7f060343;
    public static int colorExtM = 0x7f060344;
    public static int colorExtN = 0x7f060346;
    public static int colorExtO = R.color.color_ext_o;
    public static int colorExtP = R.color.color_ext_p;
    public static int colorExtQ = 0x7f060351;

    public static int suggestionText = R.color.suggestion_text;
    /**
     * The fourteen tint_* fields from defaultTint to specialTint each read a different R.color
     * entry.
     */
    public static int defaultTint = R.color.tint_default;
    public static int primaryTint = R.color.tint_primary;
    public static int secondaryTint = R.color.tint_secondary;
    public static int tertiaryTint = R.color.tint_tertiary;
    public static int accentTint = R.color.tint_accent;
    public static int mutedTint = R.color.tint_muted;
    public static int highlightTint = R.color.tint_highlight;
    public static int emphasisTint = R.color.tint_emphasis;
    public static int contrastTint = R.color.tint_contrast;
    public static int subtleTint = R.color.tint_subtle;
    public static int neutralTint = R.color.tint_neutral;
    public static int activeTint = R.color.tint_active;
    public static int passiveTint = R.color.tint_passive;
    public static int specialTint = R.color.tint_special;

    public static int errorText = R.color.error_text;

    public static int checkBoxText = R.color.check_box_text;

    public static int notificationColor = R.color.notification_color;
    public static int extB = R.color.monitor_color;
    public static int blue = R.color.list_blue;
    public static int blueDark = R.color.list_blue_dark;
    public static int red = R.color.list_red;
    public static int redDark = R.color.list_red_dark;
    public static int disabledIcon = R.color.list_disabled_icon;
    public static int disabledItem = R.color.list_disabled_item;
    public static int enabledItem = R.color.list_enabled_item;
    public static int expandedItem = R.color.list_expanded_item;
    public static int iconForeground = R.color.list_icon_foreground;
    /**
     * This iconTint is a colour id from R.color, while AttrIds.iconTint holds a theme attribute
     * id. They share a name, but one is looked up as a colour resource and the other is resolved
     * through the theme.
     */
    public static int iconTint = R.color.file_icon_tint;
    public static int iconTintType1 = R.color.file_icon_tint_type1;
    public static int iconTintType6 = R.color.file_icon_tint_type6;
    /**
     * accent, sortActiveTint and sortInactiveTint reuse tint_accent, tint_active and tint_muted,
     * so they equal accentTint, activeTint and mutedTint unless one is reassigned. errorTextColor
     * likewise equals errorText.
     */
    public static int accent = R.color.tint_accent;
    public static int sortActiveTint = R.color.tint_active;
    public static int sortInactiveTint = R.color.tint_muted;
    public static int errorTextColor = R.color.error_text;
    public static int visitedTextColor = R.color.visited_text;
}
