/*
 * Answers from the active network whether a download may start; isDownloadAllowed applies no rule
 * beyond isAvailable.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, asked before downloads.
 */
public final class NetworkPolicy {

    /** The application context; set by AudioCacheService.onCreate. */
    static Context context;

    /**
     * context must be set first; with no active network getActiveNetworkInfo returns null and the
     * answer is false.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
