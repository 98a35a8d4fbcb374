package com.elrerex.chrisbrownsongs;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SKELETON: to be written.
 */
public class Playlist {
    String id;
    String name;
    String url;
    String baseUrl;
    String baseDir;
    String coverArtBase;
    int version;
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    String description;
    Map<String, String> extras;

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
        }

        void load(final Context context, final String fileName) throws IOException { }
        Playlist toPlaylist(final Context context) throws IOException { return null; }
        void save(final Context context, final String fileName) throws IOException { }
        boolean isPending() { return state == LoadState.PENDING; }
        boolean isRunning() { return false; }
        boolean isLoading() { return false; }
        boolean isSaving() { return false; }
        boolean isCancelled() { return false; }
        boolean hasFailed() { return false; }
    }

    public static class PlaylistExpander {
        String url;
        String baseUrl;
        String baseDir;
        String coverArtBase;
        int version;
        List<AudioItem> tracks;
        String description;
        Map<String, String> extras;

        PlaylistExpander(final String id, final String name) {
        }

        PlaylistExpander setTrackArrays(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) { return this; }
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) { return this; }
        Playlist expand() { return null; }
        Playlist build() { return null; }
        void cancel() { }
        boolean isPending() { return false; }
        boolean isStarted() { return false; }
        boolean isRunning() { return false; }
        boolean isCancelled() { return false; }
    }
}
