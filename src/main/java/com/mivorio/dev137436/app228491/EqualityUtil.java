/*
 * Compares two ints by value, the same result as a == b.
 */
package com.mivorio.dev137436.app228491;

public final class EqualityUtil {

    public static boolean equal(int a, int b) {
        return a == b;
    }
}
