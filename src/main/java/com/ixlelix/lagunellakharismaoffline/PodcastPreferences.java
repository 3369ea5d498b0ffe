package com.ixlelix.lagunellakharismaoffline;

import android.content.Context;

/**
 * Player preferences. The app has a single player type.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Ignores the context; always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
