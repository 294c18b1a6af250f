/*
 * Holds Android resource identifiers in static int fields that are not final, so any code can read
 * or reassign them without an instance.
 */
package app.resources;

import com.garlevan.android.tikapp.R;

// Resource identifiers, each named after its hexadecimal value.
public abstract class ResourceIdGroup {

    public static int resId7f130121 = 2131951905;
    public static int resId7f130148 = 2131951944;
    public static int resId7f130149 = 2131951945;
    public static int resId7f13014a = 2131951946;
    public static int resId7f13045d = 2131952733;
    public static int resId7f13045e = 2131952734;
    public static int resId7f13045f = 2131952735;
    /**
     * Unlike the literals above, this value is read from the generated R class, so it follows the
     * DialogTheme style's identifier.
     */
    public static int dialogTheme = R.style.DialogTheme;

}
