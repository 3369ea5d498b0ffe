package com.ixlelix.lagunellakharismaoffline;

import android.util.Log;

/**
 * Stand-in for an outside analytics service, which is not part of this app: events are only
 * written to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Info level; a null argument prints as "null".
     */
    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    /**
     * Debug level, so diagnostics can be filtered apart from events.
     */
    public static void trackDiagnostic(String category, String action, String label) {
        Log.d(TAG, "diagnostic: " + category + " / " + action + " / " + label);
    }
}
