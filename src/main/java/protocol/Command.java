package protocol;

/** A command to the router, as a Request names it. */
public final class Command {

    private Command() {
    }

    /** How a request is run. */
    public enum Type {
        /** Asked again every interval of the request, each reply listing the current objects. */
        QUERY
    }
}
