/*
 * Names each phase of loading, expanding and saving a playlist, with separate success, error and
 * cancellation outcomes for each phase.
 */
package com.evrazo.arafat.music;

/**
 * The statuses that the playlist manager stores and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
