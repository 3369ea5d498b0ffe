package com.ixlelix.lagunellakharismaoffline;

/**
 * Told when an AudioCacheMap item changes state.
 */
public interface StatusListener {
    /**
     * link is the key the cache map stores the item under.
     */
    void onStatusChanged(String link, CacheItem.State state);
}
