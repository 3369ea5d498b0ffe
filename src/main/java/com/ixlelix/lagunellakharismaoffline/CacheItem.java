package com.ixlelix.lagunellakharismaoffline;

/**
 * One entry of an AudioCacheMap: whether the track is downloaded, its file name inside the cache
 * directory, its state and its recorded play position in ms.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean cached;
    /**
     * Starts as an empty string rather than null.
     */
    public String filename = "";
    public State state = State.NONE;
    public int position;

    /**
     * Each call gives a new item: not cached, state NONE and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
