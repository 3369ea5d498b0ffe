/*
 * Declares the calls a client makes on the audio cache by link: starting or queuing a download,
 * deleting a cached copy, querying entries and paths, and setting an entry's state.
 */
package com.ixlelix.lagunellakharismaoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients for downloaded tracks.
 */
public interface AudioCacheApi {

    boolean download(String link, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent);

    boolean enqueueDownload(String link);

    boolean deleteCached(String link);

    CacheItem getItem(String link);

    boolean containsItem(String link);

    boolean isInCache(String link);

    String getCachePath(String link);

    void setItemState(String link, CacheItem.State state);
}
