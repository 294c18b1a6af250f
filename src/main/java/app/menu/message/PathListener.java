package app.menu.message;

/**
 * A subscription to the messages the router sends on its own for one path. It takes the messages
 * of exactly that path; after {@link #setMatched()} also those of the paths below it.
 */
public class PathListener {
    private final int[] path;
    private boolean matched;
    private PendingRequest.Callback callback;

    public PathListener(int[] path) {
        this.path = path;
    }

    public PathListener setMatched() {
        this.matched = true;
        return this;
    }

    public int[] getPath() {
        return path;
    }

    public PendingRequest.Callback getCallback() {
        return callback;
    }

    public void setCallback(PendingRequest.Callback callback) {
        this.callback = callback;
    }

    /** Whether msg belongs to this listener's path. */
    public boolean matches(Message msg) {
        int[] p = msg.getPath();
        if (p.length < path.length || (!matched && p.length != path.length)) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (p[i] != path[i]) {
                return false;
            }
        }
        return true;
    }
}
