package com.ixlelix.lagunellakharismaoffline;

/**
 * The state of the playlist manager's last job, as stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Only loading and expanding have a cancelled state.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
