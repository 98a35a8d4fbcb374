package com.elrerex.chrisbrownsongs;

import android.content.Intent;

/**
 * The second playlist's screen: Audio556984 with its own playlist manager, resources and
 * listeners.
 */
public class Audio556987 extends Audio556984 {
    @Override
    String getActionPrefix() {
        return Audio556987_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audio556987_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio556987_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio556987_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistResources() {
        return new int[] { R.string.audio556987_playlist_id, R.string.audio556987_playlist_name,
            R.string.audio556987_base_url, R.array.audio556987_files, R.array.audio556987_titles,
            R.array.audio556987_descriptions, R.array.audio556987_track_types };
    }

    @Override
    TrackFetcher.Listener newFetchListener(final AudioItem item) {
        return new Audio556987$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new Audio556987$17(this, item);
    }

    @Override
    Runnable newNoFileAction(final AudioItem item) {
        return new Audio556987$18(this, item);
    }

    @Override
    Runnable newFailedAction() {
        return new Audio556987$19(this);
    }
}
