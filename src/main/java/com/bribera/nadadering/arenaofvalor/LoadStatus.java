package com.bribera.nadadering.arenaofvalor;

/** What a playlist manager is doing or last did; stored by name in its preferences. */
public enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
