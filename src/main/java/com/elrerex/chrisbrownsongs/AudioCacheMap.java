package com.elrerex.chrisbrownsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL -> CacheItem, least recently used first. Past its capacity the eldest entry
 * is dropped and, if its file was downloaded, that file is deleted off the main thread and the
 * result reported through deleteCallback. Synchronized, because the saver and the updater read and
 * change a map on their worker threads while the main thread changes it. Its saved form, a JSON
 * array of the entries, is written by save and read back by load.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String cookie, String path, boolean success);
    }

    /** Shared and always empty: with no room, each entry put in is dropped at once. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String url, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public final void onResult(final boolean successful) {
                final DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(url, path, successful);
                }
            }
        }).execute(path);
    }

    /** The entry for url, created (its source the URL) when missing. */
    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.source = url;
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean isCached(final String url) {
        return items.containsKey(url);
    }

    synchronized boolean isDownloaded(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) && item.downloaded;
    }

    synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    /** Null for a URL that is not in the map. */
    synchronized CacheItem.CacheState getState(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? item.state : null;
    }

    synchronized String getFilePath(final String url) {
        return getItem(url).filePath;
    }

    synchronized String getFileSource(final String url) {
        return getItem(url).source;
    }

    /** Tells statusListener, outside the lock, when the state changes. */
    void setState(final String url, final CacheItem.CacheState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = item(url);
            changed = item.state != state;
            item.state = state;
        }
        final StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(url, state);
        }
    }

    synchronized void setFilePath(final String url, final String path) {
        item(url).filePath = path;
    }

    synchronized void setFileFlag(final String url, final boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized void setFileSize(final String url, final int size) {
        item(url).fileSize = size;
    }

    void setFileSizeAndState(final String url, final int size, final CacheItem.CacheState state) {
        setFileSize(url, size);
        setState(url, state);
    }

    /** The folder downloads go to: AudioCache in the shared Music folder. */
    String getDirectory() {
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URL's last path segment, behind the URL's hash so
     * that URLs ending alike do not share a file.
     */
    String createFilePath(final String url) {
        final String segment = Uri.parse(url).getLastPathSegment();
        final String name = (segment == null) ? "" : "_" + segment.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + name).getAbsolutePath();
    }

    /**
     * Takes the other map's entries, which replace those under the same URLs. They are copied
     * through the saved form, so only one lock is held at a time and no item is shared.
     */
    void merge(final AudioCacheMap other) {
        try {
            putAll(other.toJson());
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONArray toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject().put("url", entry.getKey()).put("state", item.state.name())
                .put("path", item.filePath).put("size", item.fileSize)
                .put("downloaded", item.downloaded).put("source", item.source));
        }
        return array;
    }

    private synchronized void putAll(final JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.filePath = object.getString("path");
            item.fileSize = object.getInt("size");
            item.downloaded = object.getBoolean("downloaded");
            item.source = object.getString("source");
            items.put(object.getString("url"), item);
        }
    }

    /** Writes the saved form to the app's private file of that name. */
    void save(final Context context, final String filename) throws IOException, JSONException {
        final byte[] json = toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /** Adds the entries saved in the app's private file of that name; FileNotFoundException if none. */
    void load(final Context context, final String filename) throws IOException, JSONException {
        final ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                json.write(buffer, 0, n);
            }
        }
        putAll(new JSONArray(json.toString("UTF-8")));
    }
}
