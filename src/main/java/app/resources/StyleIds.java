/*
 * Holds one literal style id and three theme ids. voui instead takes its value from the raw group,
 * not the style group.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Class containing all style resources ids.
 */
public abstract class StyleIds {

    public static int style_7f110000 = 0x7f110000;
    public static int dialogTheme = R.style.DialogTheme;
    public static int popupTheme = R.style.PopupTheme;

    public static int alertDialog = R.style.AppTheme_Dialog;
    public static int voui = R.raw.voui;
}
