/*
 * Tests, under Robolectric, the two track-list screens Audio556984 and its subtype Audio556987,
 * running each test's steps once for each screen. Every test opens a screen through open, which
 * builds and sets up the activity and waits until its track list has loaded; the controllers are
 * kept so tearDown can destroy them. setUp clears both playlist managers and starts the cache
 * service through host, and tearDown shuts that service and any local HTTP server down. Playlist
 * files and fake audio files are written to the app's files directory, so a test can choose what a
 * screen finds when it opens.
 */
package com.elrerex.chrisbrownsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs, A1 to A3, on each screen, with the services run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Typed as subclasses of Audio556984, so the same helpers and assertions apply to both
     * screens.
     */
    private static final List<Class<? extends Audio556984>> SCREENS =
        Arrays.asList(Audio556984.class, Audio556987.class);
    private final Host host = new Host();
    /**
     * Holds every controller built by open, so screens from earlier loop passes stay alive until
     * tearDown destroys them.
     */
    private final List<ActivityController<? extends Audio556984>> screens =
        new ArrayList<ActivityController<? extends Audio556984>>();
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears the current playlist held on each manager class, so a playlist set by one test is
        // not seen by the next.
        Audio556984_PlaylistManager.setCurrentPlaylist(null);
        Audio556987_PlaylistManager.setCurrentPlaylist(null);
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        for (final ActivityController<? extends Audio556984> screen : screens) {
            screen.destroy();
        }
        // Asks host for the same service class that setUp started, then calls onDestroy on it.
        host.service(AudioCacheService.class).onDestroy();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    private Audio556984 open(final Class<? extends Audio556984> cls) {
        screens.add(Robolectric.buildActivity(cls).setup());
        final Audio556984 screen = screens.get(screens.size() - 1).get();
        // Tracks load after setup returns, so open waits for a non-empty list; the test fails if
        // runUntil reports false.
        assertTrue(host.runUntil(() -> !screen.tracks.isEmpty(), 10000));
        return screen;
    }

    private static ListView list(final Audio556984 screen) {
        return (ListView) screen.findViewById(R.id.tracks);
    }

    /**
     * Copies the adapter's items in list order so they can be compared with plain strings.
     */
    private static List<Object> rows(final Audio556984 screen) {
        final List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            rows.add(list(screen).getItemAtPosition(i));
        }
        return rows;
    }

    /** Saves the screen's playlist file, as an earlier run would have. */
    private void save(final Class<?> cls, final AudioItem... tracks) throws IOException {
        // For Audio556987 the file is "audio556987.playlist"; opensWithTheSavedPlaylist checks
        // that the screen loads it instead of its resource tracks.
        final String id = cls.getSimpleName().toLowerCase();
        final Playlist playlist = new Playlist(id, "Saved");
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistLoader(playlist).save(host.app, id + ".playlist");
    }

    private String file(final String name) throws IOException {
        final File file = new File(host.app.getFilesDir(), name);
        // One byte is enough for the file to exist, and the shadowed metadata reader answers by
        // this path.
        Files.write(file.toPath(), new byte[] { 1 });
        return file.getPath();
    }

    private static void longPress(final Audio556984 screen, final int position) {
        // Calls the listener directly, with no row view and an id equal to the position.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position,
            position);
    }

    private static String dialogText() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one has been dismissed, so a runUntil
        // check keeps waiting.
        return dialog != null && dialog.isShowing()
            ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void opensWithTheResourceTracksAndSavesThem() {
        for (final Class<? extends Audio556984> cls : SCREENS) {
            final Audio556984 screen = open(cls);
            // Entry 4 of getPlaylistResources is used as the string array holding the default
            // track titles.
            assertEquals(Arrays.asList(host.app.getResources().getStringArray(
                screen.getPlaylistResources()[4])), rows(screen));
            final File saved = new File(host.app.getFilesDir(), screen.getPlaylistFileName());
            // The playlist is written after the screen opens, so the test waits for the file.
            assertTrue(host.runUntil(saved::isFile, 10000));
        }
    }

    @Test
    public void opensWithTheSavedPlaylist() throws IOException {
        for (final Class<? extends Audio556984> cls : SCREENS) {
            // Only the title is checked; the saved list replaces the resource tracks.
            save(cls, new AudioItem("http://127.0.0.1:1/a.wav", "Saved track", "", "audio", null));
            assertEquals(Arrays.asList("Saved track"), rows(open(cls)));
        }
    }

    @Test
    public void tapFetchesTheTrackOrShowsWhyNot() throws IOException {
        final byte[] body = { 'R', 'I', 'F', 'F', 0, 1, 2, 3 };
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = exchange.getRequestURI().getPath().endsWith("ok.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Only paths ending in ok.wav get a 200 with the body; a length of -1 sends a 404 with
            // no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (final Class<? extends Audio556984> cls : SCREENS) {
            // Prefixing each file name with the class name gives the two screens different URLs.
            final String name = base + cls.getSimpleName();
            save(cls, new AudioItem(name + "ok.wav", "Served", "", "audio", null),
                new AudioItem(name + "gone.wav", "Gone", "", "audio", null));
            final Audio556984 screen = open(cls);
            final AudioItem served = screen.tracks.get(0);
            list(screen).performItemClick(null, 0, 0);
            // Waits until the first track is on disk, then checks that its file holds exactly the
            // served bytes.
            assertTrue(host.runUntil(() -> Audio556984.isOnDisk(served), 10000));
            assertArrayEquals(body, Files.readAllBytes(new File(served.path).toPath()));
            // After a fetch, the row shows the title, a newline and the local path.
            assertEquals("Served\n" + served.path, rows(screen).get(0));

            // gone.wav gets a 404, so the screen must show fetch_failed in its status view and
            // keep it in statusMessage.
            list(screen).performItemClick(null, 1, 1);
            final String failed = host.app.getString(R.string.fetch_failed);
            assertTrue(host.runUntil(() -> failed.equals(screen.status.getText().toString()),
                10000));
            assertEquals(failed, screen.statusMessage);
        }
    }

    @Test
    public void longPressShowsTheTagsOfTheTracksFile() throws IOException {
        for (final Class<? extends Audio556984> cls : SCREENS) {
            final Audio556984 screen = open(cls);
            final AudioItem item = screen.tracks.get(0);
            item.path = file(cls.getSimpleName() + ".wav");
            // Registers the tags the shadowed MediaMetadataRetriever returns for this path.
            ShadowMediaMetadataRetriever.addMetadata(item.path,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(item.path,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(item.path,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
            // Counts taken before the presses, so later checks only look at dialogs and toasts
            // that come after them.
            final int shown = ShadowDialog.getShownDialogs().size();
            final int toasts = ShadowToast.shownToastCount();
            // A second long press before the first read has answered.
            longPress(screen, 0);
            longPress(screen, 0);
            // The fifth field is empty because no value is registered for it.
            final String text = screen.getString(R.string.track_info, item.title, "Artist",
                "Album", "2009", "", item.path);
            // Both presses must end in a tag dialog: two non-progress dialogs after the baseline,
            // the latest showing the expected text.
            assertTrue(host.runUntil(() -> text.equals(dialogText()) && ShadowDialog.getShownDialogs()
                .stream().skip(shown).filter(d -> !(d instanceof ProgressDialog)).count() == 2, 10000));
            // The first dialog shown after the presses is a progress dialog.
            assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
            assertNull(shadowOf(screen).getDialogById(3));
            // Advances the main looper by eleven seconds, after which the toast count must still
            // be unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void longPressWithoutAFileOrTagsFallsBack() throws IOException {
        for (final Class<? extends Audio556984> cls : SCREENS) {
            final Audio556984 screen = open(cls);
            final AudioItem item = screen.tracks.get(0);
            // A resource track with no local file yields blank tags and its own path in the
            // dialog.
            longPress(screen, 0);
            final String text = screen.getString(R.string.track_info, item.title, "", "", "", "",
                item.path);
            assertTrue(host.runUntil(() -> text.equals(dialogText()), 10000));

            item.path = file(cls.getSimpleName() + ".wav");
            // Makes the metadata reader throw for this file, so the screen shows the
            // unable_to_get_track_info toast instead of a dialog.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.path),
                new IllegalArgumentException());
            final int toasts = ShadowToast.shownToastCount();
            longPress(screen, 0);
            assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
            assertEquals(host.app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        }
    }
}
