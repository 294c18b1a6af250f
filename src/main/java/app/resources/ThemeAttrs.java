/*
 * Holds four literal theme attribute ids; themeAttrD is declared first but has the highest value.
 */
package app.resources;

public abstract class ThemeAttrs {
    public static int themeAttrD = 0x7f01002d;
    public static int themeAttrA = 0x7f01001c;
    public static int themeAttrB = 0x7f01001d;
    public static int themeAttrC = 0x7f01002c;
}
