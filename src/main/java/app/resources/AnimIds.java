package app.resources;

import com.garlevan.android.tikapp.R;

/**
 * Class containing the animation resources ids: a level of the drawer menu slides in as the one
 * it replaces slides out, and back.
 */
public abstract class AnimIds {

    public static int enter = R.anim.menu_enter;
    public static int exit = R.anim.menu_exit;
    public static int popEnter = R.anim.menu_pop_enter;
    public static int popExit = R.anim.menu_pop_exit;
}
