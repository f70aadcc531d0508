package com.mivorio.dev137436.app228491;

/**
 * What a playlist manager is doing or last did. Stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
