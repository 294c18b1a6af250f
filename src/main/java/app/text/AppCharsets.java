package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset text is sent to the router in.
 */
public final class AppCharsets {

    public static final Charset textCharset = StandardCharsets.UTF_8;

    private AppCharsets() {
    }
}
