package com.mivorio.dev137436.app228491;

import com.mivorio.dev137436.app228491.CacheItem.CacheState;

/**
 * The audio cache's map from uri to CacheItem. getCacheDirPath is the folder of the cached files
 * (named so as not to clash with Context.getCacheDir in AudioCacheService).
 */
public interface CacheLoader {
    CacheItem getItem(String uri);
    String getCacheDirPath();
    void setListener(CacheListener listener);
    void setPosition(String uri, int position);
    void setItemStatusAt(String uri, int position, CacheState state);
    void setStatus(String uri, CacheState status);
    void setPath(String uri, String path);
    void markComplete(String uri, boolean complete);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    CacheState getStatus(String uri);
    String getFilePath(String uri);
    String getUri(String path);
    String createFilePath(String uri);
}
