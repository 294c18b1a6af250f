package nova;

import app.codes.NovaValue;
import app.queue.RouterConnection;

/** Fields of the router's system identity (path 24,1): its name, the one the login tells. */
public final class NovaSystem {

    private NovaSystem() {
    }

    public static final NovaValue.StringValue IDENTITY = RouterConnection.IDENTITY;
}
