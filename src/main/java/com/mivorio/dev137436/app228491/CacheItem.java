package com.mivorio.dev137436.app228491;

import java.io.Serializable;

/**
 * One entry of the audio cache: the file kept for a uri, whether it is complete, its state and
 * the playback position. Serializable, so AudioCacheSaver can keep a map of them in a file.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public String path = "";
    public boolean finished;
    public CacheState state = CacheState.NONE;
    public int position;

    /**
     * A fresh item with no file, for uris the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
