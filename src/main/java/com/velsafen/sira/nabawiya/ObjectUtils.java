/*
 * Null-safe equality, used for example when Playlist.matches compares ids and names.
 */
package com.velsafen.sira.nabawiya;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal, a null and a value are not. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
