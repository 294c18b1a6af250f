package app.codes;

/** Attributes of the router's SOCKS proxy settings. */
public abstract class NovaSocks {

    public static final NovaValue.BoolValue ENABLED = new NovaValue.BoolValue(1);
}
