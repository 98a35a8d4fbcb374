/*
 * Holds one playlist and the two helpers that produce one. PlaylistLoader turns a JSON file in
 * private storage into a Playlist and writes one back, tracking its progress in a volatile
 * LoadState that another thread may set to CANCELLED. PlaylistExpander copies a playlist's fields
 * and tracks into a new Playlist and appends one AudioItem per index of four parallel arrays. Its
 * AtomicReference state lets expand run at most once and lets cancel stop it from another thread.
 * Neither helper changes the Playlist it reads from.
 */
package com.elrerex.chrisbrownsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A playlist: where it and its tracks are served and kept, and its tracks. The playlist managers
 * load and save it through PlaylistLoader and add tracks to it through PlaylistExpander.
 */
public class Playlist {
    String id;
    String name;
    String url;
    String baseUrl;
    String baseDir;
    String coverArtBase;
    int version;
    /**
     * Starts empty, so load and expand can add to it directly.
     */
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    String description;
    Map<String, String> extras;

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage; the file records
     * the time it was saved. The managers set state to CANCELLED from the main thread, and a
     * running load that sees it stops.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because cancel writes it from the main thread while load reads it between lines
         * and between tracks on its own thread.
         */
        volatile LoadState state = LoadState.PENDING;
        /** The save time recorded in the file loaded or written last. */
        long timestamp;
        /**
         * Stays null for a loader made with no playlist until a load completes without being
         * cancelled.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException, unreadable or
         * malformed content an IOException; a cancelled load returns with no playlist.
         */
        void load(final Context context, final String fileName) throws IOException {
            // A loader already cancelled does not open the file, and its state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            this.state = LoadState.LOADING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                final StringBuilder text = new StringBuilder();
                String line;
                // Cancellation is checked once per line, so a cancel stops the read at the next
                // line boundary.
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                final JSONObject json = new JSONObject(text.toString());
                // Missing string keys become null, because optString falls back to the null
                // default. A missing version becomes 0.
                final Playlist loaded = new Playlist(json.optString("id", null),
                    json.optString("name", null));
                loaded.url = json.optString("url", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.baseDir = json.optString("baseDir", null);
                loaded.coverArtBase = json.optString("coverArtBase", null);
                loaded.version = json.optInt("version");
                loaded.description = json.optString("description", null);
                // The extras map is only created when the file has an extras object, so otherwise
                // it stays null.
                final JSONObject extras = json.optJSONObject("extras");
                if (extras != null) {
                    loaded.extras = new HashMap<String, String>();
                    for (final Iterator<String> keys = extras.keys(); keys.hasNext();) {
                        final String key = keys.next();
                        loaded.extras.put(key, extras.getString(key));
                    }
                }
                // Unlike the other keys, tracks is required. Without it getJSONArray throws a
                // JSONException, which is rethrown below as an IOException.
                final JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("url", null),
                        item.optString("title", null), item.optString("description", null),
                        item.optString("type", null), item.optString("path", null)));
                }
                // The timestamp is required, and it is stored even when the load was cancelled
                // during the track loop.
                this.timestamp = json.getLong("timestamp");
                // After a cancel the loaded playlist is dropped, the previous one is kept, and the
                // state stays CANCELLED instead of DONE.
                if (!isCancelled()) {
                    this.playlist = loaded;
                    this.state = LoadState.DONE;
                }
            } catch (final IOException e) {
                // This includes the FileNotFoundException that openFileInput throws when the named
                // file does not exist.
                this.state = LoadState.FAILED;
                throw e;
            } catch (final JSONException e) {
                this.state = LoadState.FAILED;
                // Parse errors reach the caller as an IOException that wraps the JSONException, so
                // callers handle a single exception type.
                throw new IOException("Malformed playlist file " + fileName, e);
            }
        }

        /** The playlist that load read, or that this loader was made to save. */
        Playlist toPlaylist(final Context context) throws IOException {
            // The context is not used. The result is null for a loader made with no playlist until
            // a load has completed.
            return this.playlist;
        }

        /** Writes the playlist to the named file, recording the current time as its save time. */
        void save(final Context context, final String fileName) throws IOException {
            // Requires a playlist. A loader made with the no-argument constructor that has not
            // loaded anything has none, so save would fail on its tracks.
            this.state = LoadState.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                final JSONArray items = new JSONArray();
                for (final AudioItem track : this.playlist.tracks) {
                    items.put(new JSONObject().put("url", track.url).put("title", track.title)
                        .put("description", track.description).put("type", track.type)
                        .put("path", track.path));
                }
                // The save time is taken before the write, and the loader keeps it even if the
                // write then fails.
                this.timestamp = System.currentTimeMillis();
                // With org.json, putting a null value removes the key. A null field is therefore
                // left out of the file, and load reads it back as null.
                final JSONObject json = new JSONObject().put("timestamp", this.timestamp)
                    .put("id", this.playlist.id).put("name", this.playlist.name)
                    .put("url", this.playlist.url).put("baseUrl", this.playlist.baseUrl)
                    .put("baseDir", this.playlist.baseDir)
                    .put("coverArtBase", this.playlist.coverArtBase)
                    .put("version", this.playlist.version)
                    .put("description", this.playlist.description).put("tracks", items);
                // Extras are written only when present, so a playlist without extras loads back
                // with extras still null.
                if (this.playlist.extras != null) {
                    json.put("extras", new JSONObject(this.playlist.extras));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                this.state = LoadState.DONE;
            } catch (final IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            } catch (final JSONException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Playlist not saved to " + fileName, e);
            }
        }

        boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        /**
         * True while either a load or a save is under way. PENDING, DONE, FAILED and CANCELLED all
         * count as not running.
         */
        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isLoading() {
            return this.state == LoadState.LOADING;
        }

        boolean isSaving() {
            return this.state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return this.state == LoadState.FAILED;
        }
    }

    /**
     * Makes a new playlist from the copied fields of another, its tracks, and one more track per
     * index of four string arrays. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        String url;
        String baseUrl;
        String baseDir;
        String coverArtBase;
        int version;
        List<AudioItem> tracks;
        String description;
        Map<String, String> extras;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Atomic because expand and cancel may run on different threads. All transitions in expand
         * are compare-and-set, so a cancel is never overwritten by DONE.
         */
        private final AtomicReference<ExpandState> state =
            new AtomicReference<ExpandState>(ExpandState.PENDING);

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /** The track files (relative to baseUrl and baseDir), titles, descriptions and types. */
        PlaylistExpander setTrackArrays(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) {
            // The arrays are kept by reference and must be set before expand is called. Index i of
            // each array describes the same track.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The new playlist; null when cancelled or when the four arrays differ in length. */
        Playlist expand() {
            // Only the first call moves PENDING to RUNNING. A second call, or a call after cancel,
            // returns null and builds nothing.
            if (!this.state.compareAndSet(ExpandState.PENDING, ExpandState.RUNNING)) {
                return null;
            }
            final int count = this.files.length;
            // Example: three files but two titles means no tracks are added. The state becomes
            // DONE and the result is null.
            if (this.titles.length != count || this.descriptions.length != count ||
                this.types.length != count) {
                this.state.compareAndSet(ExpandState.RUNNING, ExpandState.DONE);
                return null;
            }
            final Playlist playlist = new Playlist(this.id, this.name);
            playlist.url = this.url;
            playlist.baseUrl = this.baseUrl;
            playlist.baseDir = this.baseDir;
            playlist.coverArtBase = this.coverArtBase;
            playlist.version = this.version;
            playlist.description = this.description;
            // The new playlist shares this extras map rather than a copy, and its track list holds
            // the same AudioItem objects as tracks.
            playlist.extras = this.extras;
            if (this.tracks != null) {
                playlist.tracks.addAll(this.tracks);
            }
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(this.baseUrl + this.files[i], this.titles[i],
                    this.descriptions[i], this.types[i],
                    new File(this.baseDir, this.files[i]).getPath()));
            }
            // This fails if cancel ran at any point during the loop. The partly filled playlist is
            // then discarded and null is returned.
            return this.state.compareAndSet(ExpandState.RUNNING, ExpandState.DONE) ? playlist : null;
        }

        void cancel() {
            this.state.set(ExpandState.CANCELLED);
        }

        boolean isPending() {
            return this.state.get() == ExpandState.PENDING;
        }

        boolean isStarted() {
            return this.state.get() != ExpandState.PENDING;
        }

        boolean isRunning() {
            return this.state.get() == ExpandState.RUNNING;
        }

        boolean isCancelled() {
            return this.state.get() == ExpandState.CANCELLED;
        }
    }
}
