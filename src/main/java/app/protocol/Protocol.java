package app.protocol;

/** The path of the router's eSIM profiles, which profile commands are sent on. */
public abstract class Protocol {

    public static int[] defaultProtocol() {
        return new int[]{0x14, 0x80};
    }
}
