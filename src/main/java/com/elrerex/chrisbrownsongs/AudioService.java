package com.elrerex.chrisbrownsongs;

/**
 * Keeps the playlists that the playlist managers hand over once they are loaded or expanded.
 */
final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void setExpandedPlaylist(final Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
