package com.ixlelix.lagunellakharismaoffline;

/**
 * How a playlist's tracks are played.
 */
public enum PlayerType {
    /**
     * The only value; it is also the default and is stored by name in playlist files.
     */
    STREAM
}
