package app.resources;

/**
 * Mutable statics, so an assignment here changes the value every reader sees.
 */
public abstract class BoolIds {
    public static int boolA = 0x7f050002;
    public static int boolB = 0x7f050003;
}
