package com.RalteZa.suarajangkrikmp3;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
