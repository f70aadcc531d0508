package com.mivorio.dev137436.app228491;

public final class FlagUtils {

    /**
     * Determines whether the bit with value 8 is set.
     *
     * @param flag The flags to test.
     * @return True if the bit is set, false otherwise.
     */
    public static boolean hasFlag(int flag) {
        // Example: 12 (8 | 4) returns true, 7 returns false.
        return (flag & 8) != 0;
    }
}
