/*
 * Holds two literal boolean resource ids and two_pane, which reads R.bool.is_tablet.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

public abstract class BoolIds {
    public static int boolA = 0x7f050002;
    public static int boolB = 0x7f050003;
    public static int two_pane = R.bool.is_tablet;
}
