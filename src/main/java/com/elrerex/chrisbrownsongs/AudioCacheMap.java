package com.elrerex.chrisbrownsongs;

/**
 * SKELETON: to be written.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String cookie, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean isCached(final String url) { return false; }
    synchronized boolean isDownloaded(final String url) { return false; }
    synchronized CacheItem getItem(final String url) { return CacheItem.empty(); }
    synchronized CacheItem.CacheState getState(final String url) { return null; }
    synchronized String getFilePath(final String url) { return ""; }
    synchronized String getFileSource(final String url) { return ""; }
    synchronized void setState(final String url, final CacheItem.CacheState state) { }
    synchronized void setFilePath(final String url, final String path) { }
    synchronized void setFileFlag(final String url, final boolean downloaded) { }
    synchronized void setFileSize(final String url, final int size) { }
    synchronized void setFileSizeAndState(final String url, final int size, final CacheItem.CacheState state) { }
    String getDirectory() { return ""; }
    String createFilePath(final String url) { return ""; }
    synchronized void merge(final AudioCacheMap other) { }
}
