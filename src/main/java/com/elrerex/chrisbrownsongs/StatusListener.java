package com.elrerex.chrisbrownsongs;

/**
 * Told by an AudioCacheMap when the state of one of its entries changes; the cookie is its key.
 */
public interface StatusListener {
    void onStatusChanged(String cookie, CacheItem.CacheState state);
}
