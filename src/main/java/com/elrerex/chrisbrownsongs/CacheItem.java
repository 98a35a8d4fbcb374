package com.elrerex.chrisbrownsongs;

/**
 * One entry of an AudioCacheMap: the state of a URL's download and the file it goes to.
 */
public class CacheItem {
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    CacheState state = CacheState.READY;
    String filePath = "";
    int fileSize;
    boolean downloaded;
    String source = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
