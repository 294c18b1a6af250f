package kotlin.support;

/** Holds the current version value. */
final class VersionHolder {
    public static final VersionHolder instance = new VersionHolder();

    private VersionHolder() { }
    
    /** Returns the current version. */
    public static final Version currentVersion() {
        // A new Version is built on each call, with fixed numbers.
        return new Version(1, 8, 22);
    }
}
