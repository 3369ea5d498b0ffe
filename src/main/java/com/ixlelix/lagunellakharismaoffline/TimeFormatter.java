package com.ixlelix.lagunellakharismaoffline;

import java.util.Locale;

/**
 * Formats play times for the player bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss"; hours count as minutes and negative times give "0:00".
     */
    public static String format(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Truncates: 59,999 ms gives "0:59"; 3,725,000 ms gives "62:05".
        final int totalSeconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
