// Stand-in for the crash-report service, which is not rebuilt here (the real one sends reports to
// the vendor's servers). No network: custom keys and recorded exceptions are kept in memory on
// this device, and collection can be switched on and off; nothing is ever sent.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recorded = new ArrayList<>();
    private boolean collectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Sets a key/value pair to go with the next report, replacing an earlier value of the key. */
    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /** Keeps a non-fatal exception for the next report. */
    public synchronized void recordException(Throwable throwable) {
        recorded.add(throwable);
    }

    /** Switches report collection on or off. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
