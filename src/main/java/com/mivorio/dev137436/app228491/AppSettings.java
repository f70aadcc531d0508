package com.mivorio.dev137436.app228491;

/**
 * The app's fixed cache settings.
 */
public final class AppSettings {
    /** Finished downloads stay in the cache. */
    private static final boolean KEEP_CACHE = true;
    /** Queued items are not downloaded on their own. */
    private static final boolean AUTO_DOWNLOAD = false;

    private AppSettings() {
    }

    public static boolean isKeepCacheEnabled() {
        return KEEP_CACHE;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
