/*
 * Runs the inherited playlist screen against a second playlist manager and resource set, so the
 * two screens keep separate current playlists, broadcast prefixes, playlist files and caches. Each
 * override returns the second manager's values or one of this class's own listener classes, which
 * repeat those of Audio556984 but hold an Audio556987. Loading, fetching, tag reading and the
 * dialogs are inherited unchanged.
 */
package com.elrerex.chrisbrownsongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second playlist's screen: Audio556984 with its own playlist manager, resources and
 * listeners.
 */
public class Audio556987 extends Audio556984 {
    @Override
    String getActionPrefix() {
        // The prefix decides which broadcasts the inherited onCreate registers for, so this screen
        // hears only the second manager.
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
        // Same index order as the parent's list, since inherited code reads them by position: 0
        // for the file names, 0 to 2 for the Playlist, 3 to 6 for the EXPAND extras.
        return new int[] { R.string.audio556987_playlist_id, R.string.audio556987_playlist_name,
            R.string.audio556987_base_url, R.array.audio556987_files, R.array.audio556987_titles,
            R.array.audio556987_descriptions, R.array.audio556987_track_types };
    }

    @Override
    TrackFetcher.Listener newFetchListener(final AudioItem item) {
        // The nested name FetchListener resolves to this class's own listener, which shadows
        // Audio556984.FetchListener here.
        return new FetchListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable newNoFileAction(final AudioItem item) {
        return new NoFileAction(this, item);
    }

    @Override
    Runnable newFailedAction() {
        return new FailedAction(this);
    }

    /**
     * Relays fetch results for item to screen; only status codes -3 and -1 update statusMessage.
     */
    static final class FetchListener implements TrackFetcher.Listener {
        /**
         * Holds the screen and the tapped item, so the result lands on the item that started the
         * fetch.
         */
        final Audio556987 screen;
        final AudioItem item;

        FetchListener(Audio556987 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onResult(FetchResult result) {
            Audio556987.showFetchResult(screen, item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            if ((code == -3) || (code == -1))
                screen.statusMessage = message;
        }
    }

    /**
     * Runs on the main thread after the inherited tag read, with the same steps as the parent's
     * InfoListener.
     */
    static final class InfoListener implements TrackInfoListener {
        final Audio556987 screen;
        final AudioItem item;

        InfoListener(Audio556987 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner and the timeout go first, so no late failure toast follows the result.
            screen.removeDialog(3);
            Audio556987.cancelTimeout(screen);
            screen.infoTitle = item.title;
            // A null info still leads to dialog 2, with artist, album and year set to empty
            // strings, never null.
            if (info != null) {
                screen.infoArtist = info.artist;
                screen.infoAlbum = info.album;
                screen.infoYear = info.year;
            } else {
                screen.infoArtist = "";
                screen.infoAlbum = "";
                screen.infoYear = "";
            }
            screen.infoComment = "";
            screen.infoPath = item.path;
            Audio556987.composeInfoText(screen);
            // Set before showDialog(2); otherwise the inherited onCreateDialog would not build
            // dialog 2.
            screen.infoReady = true;
            Audio556987.removeInfoDialog(screen);
            screen.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only item's title and path; artist, album, year and comment are empty
     * strings.
     */
    static final class NoFileAction implements Runnable {
        final Audio556987 screen;
        final AudioItem item;

        NoFileAction(Audio556987 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run() {
            // Clears any spinner and timeout from an earlier read before showing the file-less
            // info.
            screen.removeDialog(3);
            Audio556987.cancelTimeout(screen);
            Audio556987.removeInfoDialog(screen);
            screen.infoTitle = item.title;
            screen.infoArtist = "";
            screen.infoAlbum = "";
            screen.infoYear = "";
            screen.infoComment = "";
            screen.infoPath = item.path;
            Audio556987.composeInfoText(screen);
            screen.infoReady = true;
            screen.showDialog(2);
        }
    }

    /**
     * Serves as the inherited 10-second timeout and as the immediate failure when the tags cannot
     * be read.
     */
    static final class FailedAction implements Runnable {
        final Audio556987 screen;

        FailedAction(Audio556987 screen) {
            this.screen = screen;
        }

        @Override
        public final void run() {
            screen.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
