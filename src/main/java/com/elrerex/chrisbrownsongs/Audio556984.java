/*
 * Shows one playlist's tracks and lets the user fetch a track or read its tags. onCreate registers
 * a local receiver for the playlist manager's three broadcasts and then starts the load service; a
 * NOT_LOADED reply leads to expandFromResources, which sends an EXPAND request, and any other
 * reply leads to showTracks with the current playlist. A tap hands the track's URL to a new
 * TrackFetcher whose listener stores the result in the item and the status line. A long press
 * reads the tags on a worker thread under a 10-second timeout, and the result comes back on the
 * main thread through the info fields, which composeInfoText turns into dialog 2's text.
 */
package com.elrerex.chrisbrownsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A playlist's screen: the cover, a status line and the tracks, which come through the screen's
 * playlist manager. Tapping a track fetches it into the audio cache; a long press shows its tags.
 */
public class Audio556984 extends Activity {
    /**
     * Set by a fetch listener's onStatus for codes -3 and -1, and shown in the status line when a
     * fetch ends without a path.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Once true, onCreateDialog builds dialog 2; it is never reset, and before the first composed
     * info id 2 falls through to the superclass.
     */
    boolean infoReady;
    /** The text of dialog 2, composed by composeInfoText. */
    String infoText;
    /**
     * Replaced by the shown playlist's own list; the adapter gets one row per entry in this order,
     * so a row position is an index into it.
     */
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    TextView status;
    private ArrayAdapter<String> adapter;
    /**
     * Bound to the main looper, so the timeout and the worker's results run on the UI thread;
     * onDestroy clears everything posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending FailedAction of the latest tag read; cancelTimeout removes it.
     */
    private Runnable timeout;
    /**
     * Every fetcher that fetch started; none is removed before onDestroy finishes them all.
     */
    private final List<TrackFetcher> fetchers = new ArrayList<TrackFetcher>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Actions are matched by their fixed tail because each one is the manager's prefix
            // plus that tail; LOADED and EXPANDED both lead to showing the current playlist.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandFromResources();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    // What Audio556987 overrides: its playlist manager, its resources and its listeners.
    String getActionPrefix() {
        return Audio556984_PlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent(final String fileName) {
        return Audio556984_PlaylistManager.createLoadIntent(this, fileName);
    }

    Playlist getCurrentPlaylist() {
        return Audio556984_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(final Playlist playlist) {
        Audio556984_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The playlist's id, name and base URL, then its files, titles, descriptions and types. */
    int[] getPlaylistResources() {
        // Inherited code reads these by position: 0 names the playlist and cache files, 0 to 2
        // build the Playlist, and 3 to 6 go into the EXPAND extras.
        return new int[] { R.string.audio556984_playlist_id, R.string.audio556984_playlist_name,
            R.string.audio556984_base_url, R.array.audio556984_files, R.array.audio556984_titles,
            R.array.audio556984_descriptions, R.array.audio556984_track_types };
    }

    TrackFetcher.Listener newFetchListener(final AudioItem item) {
        return new FetchListener(this, item);
    }

    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new InfoListener(this, item);
    }

    Runnable newNoFileAction(final AudioItem item) {
        return new NoFileAction(this, item);
    }

    Runnable newFailedAction() {
        return new FailedAction(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen);
        status = (TextView) findViewById(R.id.status);
        status.setText(R.string.loading_playlist);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(adapter);
        // The position indexes tracks directly, since showTracks adds the rows in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> fetch(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            // Returning true consumes the long press, so no item click follows it.
            return true;
        });
        // Registered before the load service starts, so a quick reply from the service is not
        // broadcast while nobody listens.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps late playlist broadcasts away from a destroyed screen;
        // removeCallbacksAndMessages(null) drops pending timeouts and posted results alike.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        for (final TrackFetcher fetcher : fetchers) {
            fetcher.finish();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    String getPlaylistFileName() {
        // For example, an id resource of "abc" gives "abc.playlist"; fetch uses the same id with
        // ".cache".
        return getString(getPlaylistResources()[0]) + ".playlist";
    }

    /** No saved playlist: the one the resources describe is set, expanded and saved. */
    void expandFromResources() {
        final int[] res = getPlaylistResources();
        final Playlist playlist = new Playlist(getString(res[0]), getString(res[1]));
        playlist.baseUrl = getString(res[2]);
        // The tracks' folder is named by the playlist id, inside the app's private files
        // directory.
        playlist.baseDir = new File(getFilesDir(), playlist.id).getPath();
        setCurrentPlaylist(playlist);
        // The extra keys use a fixed package-qualified prefix, independent of getActionPrefix, so
        // both screens send the same keys.
        final String extra = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.";
        // The load intent is reused with its action replaced, so it keeps what createLoadIntent
        // put in it for the file name.
        startService(createLoadIntent(getPlaylistFileName())
            .setAction(getActionPrefix() + "action.EXPAND")
            .putExtra(extra + "FILES_RES_ID", res[3])
            .putExtra(extra + "TITLES_RES_ID", res[4])
            .putExtra(extra + "DESCRIPTIONS_RES_ID", res[5])
            .putExtra(extra + "TRACK_TYPES_RES_ID", res[6])
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    void showTracks(final Playlist playlist) {
        // A null playlist changes nothing, so the status keeps its loading text.
        if (playlist != null) {
            tracks = playlist.tracks;
            // For example, a playlist named "Hits" with 12 tracks fills playlist_shown with "Hits"
            // and 12.
            status.setText(getString(R.string.playlist_shown, playlist.name, tracks.size()));
            showTracks();
        }
    }

    /** Each track's title, and its file's path once the file is on disk. */
    void showTracks() {
        adapter.clear();
        for (final AudioItem item : tracks) {
            // A row spans two lines, title then path, only when isOnDisk holds; otherwise it shows
            // just the title.
            adapter.add(isOnDisk(item) ? item.title + "\n" + item.path : item.title);
        }
    }

    static boolean isOnDisk(final AudioItem item) {
        // A path that is set but whose file is gone, or is a directory, counts as not on disk.
        return item.path != null && new File(item.path).isFile();
    }

    void fetch(final AudioItem item) {
        // Each tap makes a new fetcher on this playlist's cache file, for example "abc.cache" for
        // id "abc", so repeated taps run separate fetches.
        final TrackFetcher fetcher = new TrackFetcher(this,
            getString(getPlaylistResources()[0]) + ".cache", newFetchListener(item));
        fetchers.add(fetcher);
        fetcher.fetch(item.url);
    }

    void showTrackInfo(final AudioItem item) {
        // Without a file the info dialog still opens, with only title and path, posted through the
        // handler so it runs after the click returns.
        if (!isOnDisk(item)) {
            handler.post(newNoFileAction(item));
            return;
        }
        // Dialog 3 is the spinner; the new timeout replaces any earlier one, so only the latest
        // read can raise the failure toast after 10000 ms.
        showDialog(3);
        cancelTimeout(this);
        timeout = newFailedAction();
        handler.postDelayed(timeout, 10000);
        // The listener and the failure action are made on the main thread; the worker thread only
        // reads the tags.
        final TrackInfoListener listener = newTrackInfoListener(item);
        final Runnable failed = newFailedAction();
        new Thread(() -> {
            final TrackInfo info = readTags(item.path);
            // Results go back to the main thread, where the dialogs and fields are touched; a null
            // info cancels the timeout and shows the failure at once instead of after 10 s.
            handler.post(() -> {
                if (info != null) {
                    listener.onTrackInfo(info);
                } else {
                    cancelTimeout(this);
                    failed.run();
                }
            });
        }).start();
    }

    /** The file's artist, album and year, or null when they cannot be read. */
    static TrackInfo readTags(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path makes setDataSource throw IllegalArgumentException, a RuntimeException,
            // which the catch below turns into null.
            retriever.setDataSource(path);
            return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (final RuntimeException e) {
            return null;
        } finally {
            try {
                // The finally block runs on success and on failure, so the retriever is released
                // either way.
                retriever.release();
            } catch (final IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Activity keeps dialogs it has created, so each showDialog(2) is preceded by
        // removeDialog(2) to force a rebuild here with the current infoText.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // Dialog 3 shows during a tag read and is removed by whichever of result, no-file or
            // failure comes first.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** The fetch's end: the track's file in the list, or the failure in the status line. */
    static void showFetchResult(final Audio556984 audio, final AudioItem item,
            final FetchResult result) {
        // A non-null path means success; storing it in the item makes isOnDisk and the list row
        // show the file.
        if (result.path != null) {
            item.path = result.path;
            audio.status.setText(audio.getString(R.string.track_fetched, item.title));
            audio.showTracks();
        } else {
            // On failure the status shows the last message the fetch listener kept for code -3 or
            // -1.
            audio.status.setText(audio.statusMessage);
        }
    }

    /** Composes the text of dialog 2; a tag that was not read shows empty. */
    static void composeInfoText(final Audio556984 audio) {
        // The order of parts matches track_info's format arguments: title, artist, album, year,
        // comment, path.
        final Object[] parts = { audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear,
            audio.infoComment, audio.infoPath };
        for (int i = 0; i < parts.length; i++) {
            // Objects.toString turns each null into "", so a missing tag never prints as "null".
            parts[i] = Objects.toString(parts[i], "");
        }
        audio.infoText = audio.getString(R.string.track_info, parts);
    }

    /** Cancels the pending timeout of a tag read. */
    static void cancelTimeout(final Audio556984 audio) {
        // Removing a timeout that has already run has no effect.
        audio.handler.removeCallbacks(audio.timeout);
    }

    /** Drops the old dialog 2, so that it is built anew with the new text. */
    static void removeInfoDialog(final Audio556984 audio) {
        audio.removeDialog(2);
    }

    /**
     * Relays fetch results for item to screen; only status codes -3 and -1 update statusMessage.
     */
    static final class FetchListener implements TrackFetcher.Listener {
        /**
         * Holds the screen and the tapped item, so the result lands on the item that started the
         * fetch.
         */
        final Audio556984 screen;
        final AudioItem item;

        FetchListener(Audio556984 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onResult(FetchResult result) {
            Audio556984.showFetchResult(screen, item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            if ((code == -3) || (code == -1))
                screen.statusMessage = message;
        }
    }

    /**
     * Fills the info fields from a tag read and opens dialog 2; it is called on the main thread
     * through the handler in showTrackInfo.
     */
    static final class InfoListener implements TrackInfoListener {
        final Audio556984 screen;
        final AudioItem item;

        InfoListener(Audio556984 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner and the timeout go first, so neither outlives the result and no late
            // failure toast follows.
            screen.removeDialog(3);
            Audio556984.cancelTimeout(screen);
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
            // The comment is always empty here; it only fills its slot in track_info.
            screen.infoComment = "";
            screen.infoPath = item.path;
            Audio556984.composeInfoText(screen);
            // infoReady must be true before showDialog(2), or onCreateDialog hands id 2 to the
            // superclass.
            screen.infoReady = true;
            // The old dialog is dropped after composing and before showing, so the rebuilt one
            // carries the new text.
            Audio556984.removeInfoDialog(screen);
            screen.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only item's title and path; artist, album, year and comment are empty
     * strings.
     */
    static final class NoFileAction implements Runnable {
        final Audio556984 screen;
        final AudioItem item;

        NoFileAction(Audio556984 screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run() {
            // Clears any spinner and timeout from an earlier read before showing the file-less
            // info.
            screen.removeDialog(3);
            Audio556984.cancelTimeout(screen);
            Audio556984.removeInfoDialog(screen);
            screen.infoTitle = item.title;
            screen.infoArtist = "";
            screen.infoAlbum = "";
            screen.infoYear = "";
            screen.infoComment = "";
            screen.infoPath = item.path;
            Audio556984.composeInfoText(screen);
            screen.infoReady = true;
            screen.showDialog(2);
        }
    }

    /**
     * Serves both as the 10-second timeout and as the immediate failure when readTags returns
     * null.
     */
    static final class FailedAction implements Runnable {
        final Audio556984 screen;

        FailedAction(Audio556984 screen) {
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
