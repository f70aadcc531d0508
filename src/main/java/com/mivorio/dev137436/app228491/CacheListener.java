/*
 * Callback that receives a uri and its new CacheState; CacheLoader.setListener registers one.
 */
package com.mivorio.dev137436.app228491;

import com.mivorio.dev137436.app228491.CacheItem.CacheState;

public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
