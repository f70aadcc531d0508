package com.mivorio.dev137436.app228491;

import java.util.Arrays;

public final class HashUtil {

    /**
     * Combines a seed with the contents of the array, so arrays that are equal element by element
     * hash alike (a null array hashes as 0).
     */
    public static int hash(int seed, Item[] items) {
        return 31 * seed + Arrays.hashCode(items);
    }
}
