package com.ixlelix.lagunellakharismaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an outside ad service, which is not part of this app: no ad is shown and the ad
 * layout is left empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Nothing loads, so adLayout stays as the caller left it.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Nothing is loaded, so there is nothing to refresh.
     */
    public static void refresh() {
    }
}
