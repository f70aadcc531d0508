package com.mivorio.dev137436.app228491;

import java.io.File;

/**
 * Where the audio cache keeps its files: the app's own cache folder, which only a Context knows,
 * so AudioCacheService tells it when it is created.
 */
public final class CachePreferences {
    private static volatile File cacheRoot;

    private CachePreferences() {
    }

    static void setCacheRoot(File root) {
        cacheRoot = root;
    }

    static File getCacheRoot() {
        return cacheRoot;
    }

    /**
     * True once the app's cache folder is known and can be written to.
     */
    public static boolean isCacheAvailable() {
        File root = cacheRoot;
        return root != null && root.isDirectory() && root.canWrite();
    }
}
