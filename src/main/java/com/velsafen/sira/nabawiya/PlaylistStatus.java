/*
 * Names the steps of loading, expanding and saving the playlist, each with its outcomes, plus
 * UNKNOWN.
 */
package com.velsafen.sira.nabawiya;

/** What Audio616488_PlaylistManager last did with the playlist; stored by name. */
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
