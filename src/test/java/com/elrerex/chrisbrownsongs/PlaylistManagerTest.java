/*
 * Runs each playlist job against both manager classes, one parameterized test instance per class
 * from managers(), checking the local broadcasts it sends and the status it stores. setUp clears
 * the static current playlist and AudioService.loadedPlaylist, reads the manager's action prefix,
 * registers a receiver for its five broadcast actions and creates the service. Each job goes
 * through handle(), which calls onHandleIntent directly on the test thread, idles the main looper
 * so queued broadcasts arrive, and turns them into "NAME STATUS" strings. Static manager methods
 * such as readStatus and setCurrentPlaylist are reached by name through call().
 */
package com.elrerex.chrisbrownsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist jobs P1..P5 and the rules they rest on, through each of the two playlist managers
 * as the app runs them: an intent handed to onHandleIntent, local broadcasts and the stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID, both in the
     * intents sent and in the broadcasts read back.
     */
    private static final String EXTRA = "com.elrerex.chrisbrownsongs.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000; the stale-file check backdates a save by two of these,
     * past the default one-day max age.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {Audio556984_PlaylistManager.class}, {Audio556987_PlaylistManager.class}});
    }

    /**
     * The manager under test; every built intent and every reflective call targets it.
     */
    private final Class<? extends IntentService> cls;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Collects matched broadcasts in arrival order; handle empties the list first, so each answer
     * holds only that job's broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Actions are prefix + "action." + NAME and broadcasts prefix + "broadcast." + NAME; in p5 the
     * preferences file name is this prefix without its last character.
     */
    private String prefix;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagerTest(final Class<? extends IntentService> cls) {
        this.cls = cls;
    }

    @Before
    public void setUp() {
        // The current playlist and AudioService.loadedPlaylist are static and outlive a test
        // instance, so each test starts them at null; the cast passes null as one argument rather
        // than as a null argument array.
        call(null, "setCurrentPlaylist", (Object) null);
        AudioService.loadedPlaylist = null;
        prefix = (String) call(null, "getActionPrefix");
        final IntentFilter filter = new IntentFilter();
        // A filter only passes intents whose every category it lists, so adding the default
        // category lets broadcasts match whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; no start command is sent, so jobs reach the service through
        // handle.
        controller = Robolectric.buildService(cls).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void p1LoadsSavedPlaylist() throws Exception {
        // Saving through the playlist's own loader writes the file in the format the manager
        // reads.
        new Playlist.PlaylistLoader(playlist()).save(app, "p1.json");

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(loadIntent("p1.json")));
        assertEquals("p1.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("pl1", current().id);
        // A load publishes one instance both as the current playlist and as
        // AudioService.loadedPlaylist.
        assertSame(current(), AudioService.loadedPlaylist);
        assertEquals(LoadStatus.FRESH, call(null, "readStatus", app));
    }

    @Test
    public void p2ExpandsCurrentPlaylistFromArraysThenSaves() {
        call(null, "setCurrentPlaylist", playlist());
        final Intent expand = expandIntent(R.array.audio556984_titles);
        expand.putExtra(EXTRA + "FILENAME", "p2.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // With SAVE_AFTER_EXPANDING set, the expansion broadcast comes before the save broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        final Playlist expected = playlist();
        final String[] ordinals = {"First", "Second", "Third"};
        for (int i = 1; i <= 3; i++) {
            expected.tracks.add(new AudioItem("http://tracks.test/a/track" + i + ".wav",
                "Track A" + i, ordinals[i - 1] + " placeholder track", "audio",
                "/data/a/track" + i + ".wav"));
        }
        // Playlists are compared as describe strings, field by field, not by instance.
        assertEquals(describe(expected), describe(current()));
        assertSame(current(), AudioService.expandedPlaylist);
        assertEquals(LoadStatus.SAVED, call(null, "readStatus", app));
        assertTrue(app.getFileStreamPath("p2.json").isFile());
    }

    @Test
    public void p3SavesCurrentPlaylistSoThatItLoadsBack() {
        final Playlist playlist = playlist();
        call(null, "setCurrentPlaylist", playlist);

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "p3.json")));
        assertEquals("p3.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, call(null, "readStatus", app));
        // Clearing the current playlist before reloading shows that the loaded one comes from the
        // file.
        call(null, "setCurrentPlaylist", (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(loadIntent("p3.json")));
        assertEquals(describe(playlist), describe(current()));
    }

    @Test
    public void p4CancelStopsLoadAndExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "p4.json");
        final Playlist playlist = playlist();
        call(null, "setCurrentPlaylist", playlist);

        // The cancel goes through onStartCommand rather than handle, and must still stop the load
        // and the expansion that follow; only the load's first broadcast is checked.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", handle(loadIntent("p4.json")).get(0));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
            handle(expandIntent(R.array.audio556984_titles)));
        // A cancelled expansion leaves the current playlist as the same instance.
        assertSame(playlist, current());
    }

    @Test
    public void p5OtherComponentsReadEachStatusAsItIsStored() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "p5.json");
        final List<String> seen = new ArrayList<String>();
        // The first snapshot is taken before any job, when no status is stored yet.
        seen.add(statusSeen());
        final SharedPreferences prefs =
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (changed, key) -> seen.add(statusSeen());
        prefs.registerOnSharedPreferenceChangeListener(listener);

        handle(loadIntent("p5.json"));
        final Intent expand = expandIntent(R.array.audio556984_titles);
        expand.putExtra(EXTRA + "FILENAME", "p5.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);
        prefs.unregisterOnSharedPreferenceChangeListener(listener);

        // Each entry is status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding; for
        // example while LOADING only isLoadingOrExpanding is true, and while EXPANDING all three
        // are.
        assertEquals(Arrays.asList("UNKNOWN false false false", "LOADING false true false",
            "FRESH false false false", "EXPANDING true true true", "EXPANDED false false false",
            "SAVING false false true", "SAVED false false false"), seen);
    }

    @Test
    public void loadReportsMissingStaleAndBadFiles() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
            handle(loadIntent("missing.json")));

        // Without a max age extra the default of one day applies, against the recorded save time.
        new Playlist.PlaylistLoader(playlist()).save(app, "old.json");
        // A file just saved is younger than one day and loads.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "old.json")));
        final File file = app.getFileStreamPath("old.json");
        final JSONObject json =
            new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back from now exceeds the one-day default, so the next plain LOAD reports
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(intent("LOAD", "old.json")));

        // An empty file name reports an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(loadIntent("")));

        // Text that is not a playlist makes the file present but unreadable.
        Files.write(app.getFileStreamPath("bad.json").toPath(),
            "no playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
            handle(loadIntent("bad.json")));
    }

    @Test
    public void expandAndSaveReportErrors() {
        // With no current playlist, expanding and saving both fail.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"),
            handle(expandIntent(R.array.audio556984_titles)));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE", "none.json")));

        final Playlist playlist = playlist();
        call(null, "setCurrentPlaylist", playlist);
        // A save with no FILENAME extra fails even when a playlist is set.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE", null)));
        // Three files but two titles: the expander gives no playlist.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"),
            handle(expandIntent(R.array.audio556987_titles)));
        // Failed jobs leave the current playlist as the same instance and loadedPlaylist still
        // null from setUp.
        assertSame(playlist, current());
        assertNull(AudioService.loadedPlaylist);
    }

    /** A playlist with every field set and one track. */
    private static Playlist playlist() {
        // A new instance on each call, so tests can compare separate copies through describe.
        final Playlist playlist = new Playlist("pl1", "Playlist One");
        playlist.url = "http://tracks.test/pl1.json";
        playlist.baseUrl = "http://tracks.test/a/";
        playlist.baseDir = "/data/a";
        playlist.coverArtBase = "http://tracks.test/art/";
        playlist.version = 3;
        playlist.description = "Saved list";
        playlist.extras = Collections.singletonMap("genre", "rnb");
        playlist.tracks.add(new AudioItem("http://tracks.test/a/intro.wav", "Intro", "Opening",
            "audio", "/data/a/intro.wav"));
        return playlist;
    }

    private static String describe(final Playlist p) {
        // Joins every playlist field with "|" and each track's fields with ","; equal strings
        // stand for equal playlists in the assertions.
        final StringBuilder text = new StringBuilder(p.id + "|" + p.name + "|" + p.url + "|" +
            p.baseUrl + "|" + p.baseDir + "|" + p.coverArtBase + "|" + p.version + "|" +
            p.description + "|" + p.extras);
        for (final AudioItem t : p.tracks) {
            text.append("|").append(t.url).append(",").append(t.title).append(",")
                .append(t.description).append(",").append(t.type).append(",").append(t.path);
        }
        return text.toString();
    }

    private String statusSeen() {
        // One snapshot as "STATUS isExpanding isLoadingOrExpanding isSavingOrExpanding", the form
        // p5 expects.
        return call(null, "readStatus", app) + " " + call(null, "isExpanding", app) + " " +
            call(null, "isLoadingOrExpanding", app) + " " + call(null, "isSavingOrExpanding", app);
    }

    private Playlist current() {
        return (Playlist) call(null, "getCurrentPlaylist");
    }

    private Intent intent(final String action, final String fileName) {
        // A null file name leaves the FILENAME extra absent, which the save-error case relies on.
        final Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    private Intent loadIntent(final String fileName) {
        return (Intent) call(null, "createLoadIntent", app, fileName);
    }

    /** Expands with the first screen's files, descriptions and types and the given titles. */
    private Intent expandIntent(final int titlesId) {
        final Intent intent = intent("EXPAND", null);
        // Files, descriptions and types always come from the first screen; only the titles vary.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.audio556984_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesId);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio556984_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio556984_track_types);
        return intent;
    }

    /** Runs the intent as the worker thread would and answers the broadcasts as "NAME STATUS". */
    private List<String> handle(final Intent intent) {
        broadcasts.clear();
        // Runs the job synchronously on the test thread, so its broadcasts are queued when the
        // call returns.
        call(controller.get(), "onHandleIntent", intent);
        // Local broadcasts are delivered through the main looper, so idling it hands them to the
        // receiver before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> answers = new ArrayList<String>();
        for (final Intent broadcast : broadcasts) {
            final String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips the action prefix; prefix + "broadcast.ERROR" with STATUS ERROR_SAVING gives
            // "ERROR ERROR_SAVING", and no STATUS gives just the name.
            answers.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()) +
                (status == null ? "" : " " + status));
        }
        return answers;
    }

    /** Calls a (static when target is null) method of the manager class by name. */
    private Object call(final Object target, final String name, final Object... args) {
        try {
            for (final Method method : cls.getDeclaredMethods()) {
                // The first declared method with that name and argument count is invoked; argument
                // types are not compared.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Lets non-public methods be invoked.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        } catch (final ReflectiveOperationException e) {
            // Reflective failures, including an exception thrown by the invoked method, fail the
            // test.
            throw new AssertionError(e);
        }
        // Reached when no declared method matches both name and argument count.
        throw new AssertionError("no method " + name);
    }
}
