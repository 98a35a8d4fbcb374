package com.elrerex.chrisbrownsongs;

/**
 * What a bound client asks of the AudioCacheService.
 */
public interface AudioCacheCallbacks {
    void setCurrentCache(String filename);

    boolean download(String url);
}
