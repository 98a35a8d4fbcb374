/*
 * Drives AudioCacheService inside a Robolectric Host against a local HttpServer. It checks the
 * service's work through the broadcasts it sends, the files it writes and the notifications it
 * posts. setUp starts the server on a free loopback port, creates the service and registers a
 * receiver that records every cache and downloader broadcast in arrival order; tearDown undoes
 * these in reverse. Each test starts work through onStartCommand or direct calls, waits with run
 * for the expected broadcast, and then reads the record through all, has, last and statuses.
 */
package com.elrerex.chrisbrownsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.example.chrisbrownsongs.extra.";
    private static final String ACTION = "com.example.chrisbrownsongs.AudioCache.action.";
    private static final String CACHE = "com.example.chrisbrownsongs.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.example.chrisbrownsongs.FileDownloader.broadcast.";
    /**
     * The body served for every .mp3 request. Downloaded files are compared with it byte for byte,
     * and its length is the expected progress maximum.
     */
    private static final byte[] SONG = "ID3 a few bytes of a song".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Volatile because it is written on a server pool thread and read on the test thread.
     */
    private volatile String accept;
    private Host host;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    private final List<Notification> progress = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if ((DOWNLOADER + "PROGRESS").equals(intent.getAction())) {
                // The service's receiver, registered first, has just posted its notification.
                progress.add(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // A cached pool, so a slow response still streaming does not hold up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + name);
        }
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        service.onDestroy();
        server.stop(0);
    }

    /** *.mp3 is audio (under /slow/ it trickles a byte every 20 ms), /page is HTML, the rest 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                boolean slow = path.startsWith("/slow/");
                // In HttpServer a length of 0 means a chunked body of unknown size, so the slow
                // path can keep writing. Its 500 single bytes at 20 ms each take about 10 seconds
                // before the song itself follows.
                exchange.sendResponseHeaders(200, slow ? 0 : SONG.length);
                for (int i = 0; slow && (i < 500); i++) {
                    out.write(SONG, 0, 1);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(SONG);
            } else if (path.equals("/page")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 0);
                out.write("<html></html>".getBytes());
            } else {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private void run(BooleanSupplier done) {
        // A wait that runs out fails the test instead of carrying on with a half-done state.
        assertTrue(host.runUntil(done, 10000));
    }

    private List<Intent> all(String action) {
        return received.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private boolean has(String action) {
        return !all(action).isEmpty();
    }

    private Intent last(String action) {
        // Callers must first make sure the action was received at least once, or the get with
        // index -1 throws.
        List<Intent> found = all(action);
        return found.get(found.size() - 1);
    }

    private List<String> statuses(String url) {
        return all(CACHE + "STATUS_CHANGE").stream().filter(i -> url.equals(i.getStringExtra(EXTRA + "FILE")))
            .map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private String downloaded(String url) {
        // Counting before the call means a DOWNLOADED left over from an earlier download in the
        // same test does not end the wait.
        int before = all(CACHE + "DOWNLOADED").size();
        assertTrue(service.download(url));
        run(() -> all(CACHE + "DOWNLOADED").size() > before);
        return service.getFilePath(url);
    }

    /** url's entry in the saved file, read back as the loader reads it. */
    private CacheItem saved(String filename, String url) {
        AudioCacheMap read = new AudioCacheMap(1, null);
        try {
            read.load(host.app, filename);
        } catch (IOException | JSONException e) {
            // Not written yet.
        }
        return read.getItem(url);
    }

    private Intent loadCache(String filename) {
        return new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    private PendingIntent autoplay(String action) {
        // played detects that autoplay fired by finding this action among the broadcasts
        // Robolectric recorded for the application.
        return PendingIntent.getBroadcast(host.app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean played(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void downloadActionFetchesTheFileWithProgressAndAutoplay() throws IOException {
        String url = base + "/c1/song.mp3";
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay("test.PLAY_C1")), 0, 1);
        run(() -> has(CACHE + "DOWNLOADED"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(has(CACHE + "DOWNLOADING"));
        String path = last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
        assertEquals("audio/*", accept);
        Notification notification = progress.get(0);
        assertEquals(new File(path).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(played("test.PLAY_C1"));
    }

    @Test
    public void alreadyDownloadedIsReportedUnlessOverwriteIsAsked() throws IOException {
        String url = base + "/c2/song.mp3";
        String path = downloaded(url);
        // Overwriting the file with "old" makes the later comparison with SONG show whether the
        // second request really fetched it again.
        Files.write(Paths.get(path), "old".getBytes());
        assertTrue(service.enqueueDownload(url, false, false, null));
        run(() -> has(CACHE + "ALREADY_IN_CACHE"));
        assertEquals(path, last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, all(CACHE + "DOWNLOADED").size());
        // Only with the second argument set to true is the download expected to run again, giving
        // a second DOWNLOADED and the original bytes back.
        assertTrue(service.enqueueDownload(url, true, false, null));
        run(() -> all(CACHE + "DOWNLOADED").size() == 2);
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndDeletesItsFile() {
        String url = base + "/slow/song.mp3";
        assertTrue(service.download(url));
        // The slow URL keeps the download streaming for about 10 seconds, so it is still running
        // when the first progress arrives and the cancel lands mid-transfer.
        run(() -> !progress.isEmpty());
        service.cancelDownload(url);
        run(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertTrue(has(DOWNLOADER + "CANCELLED"));
        assertFalse(has(CACHE + "DOWNLOADED"));
        // Expects the partly written file to be gone, as FileDownloader deletes a file it wrote to
        // when the download is cancelled.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteActionRemovesTheDownloadedFile() {
        String url = base + "/c4/song.mp3";
        String path = downloaded(url);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        run(() -> has(CACHE + "DELETED"));
        assertEquals(path, last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void saveCacheWritesTheMapWhenChangedAndOnDestroy() throws InterruptedException {
        String name = "c5.cache";
        String url = base + "/c5/song.mp3";
        service.setCurrentCache(name);
        // No file exists yet under this name, so switching to it first reports an ERROR, and the
        // test waits for that before changing entries.
        run(() -> has(CACHE + "ERROR"));
        service.setFileSizeAndState(url, 7, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        run(() -> has(CACHE + "SAVED"));
        assertEquals(name, last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, saved(name, url).fileSize);
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
        // Nothing changed since the last save, so an ONLY_IF_CHANGED request is expected to start
        // no service at all.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(host.app).peekNextStartedService());
        Thread.sleep(5);
        service.setFileState(url, CacheItem.CacheState.ERROR);
        service.onDestroy();
        // A change made after the last save is expected to reach the file once the service is
        // destroyed.
        run(() -> saved(name, url).state == CacheItem.CacheState.ERROR);
    }

    @Test
    public void setCurrentCacheLoadsTheSavedEntriesBack() {
        String name = "c6.cache";
        String url = base + "/c6/song.mp3";
        service.setFileSizeAndState(url, 9, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", name), 0, 1);
        run(() -> has(CACHE + "SAVED"));
        // The app starts again: a new service, nothing registered under the name.
        service.onDestroy();
        // Clears the in-memory registration, so the new service has to read the entry back from
        // the saved file.
        AudioCacheService.registerCache(name, null);
        service = new Host().service(AudioCacheService.class);
        service.setCurrentCache(name);
        run(() -> has(CACHE + "LOADED"));
        assertEquals(9, service.getCacheItem(url).fileSize);
        // A LOAD_CACHE with no FILENAME is expected to reload the current cache and send a second
        // LOADED.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        run(() -> all(CACHE + "LOADED").size() == 2);
    }

    @Test
    public void loadCacheOfAMissingOrUnreadableFileIsAnError() throws IOException {
        service.onStartCommand(loadCache("missing.cache"), 0, 1);
        run(() -> has(CACHE + "ERROR"));
        Files.write(host.app.getFileStreamPath("broken.cache").toPath(), "{not json".getBytes());
        service.onStartCommand(loadCache("broken.cache"), 0, 2);
        run(() -> all(CACHE + "ERROR").size() == 2);
        // A cache file that fails to parse is expected to leave nothing registered under its name.
        assertNull(AudioCacheService.getCache("broken.cache"));
    }

    @Test
    public void switchingCachesAndMergeAndDelete() {
        String url = base + "/c7/song.mp3";
        service.setFileSize(url, 1);
        service.setCurrentCache("c7a.cache");
        run(() -> has(CACHE + "ERROR"));
        // An entry made before any cache was named is expected to be kept when the first named
        // cache is chosen.
        assertTrue(service.isCached(url));
        service.setFileSizeAndState(url, 3, CacheItem.CacheState.DOWNLOADED);
        service.setCurrentCache("c7b.cache");
        // Leaving c7a is expected to save it, and opening c7b, which has no file, to give the
        // second ERROR.
        run(() -> has(CACHE + "SAVED") && (all(CACHE + "ERROR").size() == 2));
        assertFalse(service.isCached(url));
        service.mergeAndDelete("c7a.cache");
        // The merge is expected to load c7a's entries into the current cache, delete c7a's file
        // and drop its registration.
        run(() -> has(CACHE + "LOADED") && !host.app.getFileStreamPath("c7a.cache").exists());
        assertEquals(3, service.getCacheItem(url).fileSize);
        assertTrue(AudioCacheService.getCache("c7b.cache").isCached(url));
        assertNull(AudioCacheService.getCache("c7a.cache"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereByTheUpdater() {
        String url = base + "/c8/song.mp3";
        service.setCurrentCache("c8a.cache");
        run(() -> has(CACHE + "ERROR"));
        // The third argument ties the request to c8a, the cache current at the time. The result is
        // therefore expected in c8a, not in c8b, which is current when the download finishes.
        assertTrue(service.enqueueDownload(url, false, true, autoplay("test.PLAY_C8")));
        service.setCurrentCache("c8b.cache");
        run(() -> has(CACHE + "DOWNLOADED"));
        assertFalse(service.isCached(url));
        AudioCacheMap other = AudioCacheService.getCache("c8a.cache");
        assertTrue(other.isDownloaded(url));
        assertEquals(other.getFilePath(url), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        assertTrue(played("test.PLAY_C8"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientCallsAndStatusChanges() {
        // Goes through the binder the way a bound client would, instead of using the service field
        // directly.
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = base + "/c9/song.mp3";
        client.setFileSizeAndState(url, 5, CacheItem.CacheState.QUEUED);
        client.setFileFlag(url, true);
        assertTrue(client.isCached(url) && client.isDownloaded(url));
        assertEquals(5, client.getCacheItem(url).fileSize);
        assertEquals(url, client.getFileSource(url));
        assertTrue(new File(client.getCacheDirectory()).isAbsolute());
        // Status broadcasts are delivered on the main looper, so it is drained before the record
        // is read. Only the QUEUED state is expected; the size and the flag add no status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("QUEUED"), statuses(url));
    }

    @Test
    public void entriesPastTheCapacityDropTheEldestAndItsFile() {
        String url = base + "/evict/song.mp3";
        String path = downloaded(url);
        // Example: with a capacity of N, the downloaded URL is the first of N + 1 entries. That
        // makes it the eldest, and it is the one expected to be dropped together with its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setFileSize(base + "/other" + i, i);
        }
        run(() -> has(CACHE + "DELETED"));
        Intent deleted = last(CACHE + "DELETED");
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void emptyUrlAndNoConnectivityAreRefused() {
        service.setCurrentCache("c1refused.cache");
        run(() -> has(CACHE + "ERROR"));
        assertFalse(service.download(""));
        downloaded(base + "/c1refused/song.mp3");
        // A successful download changes the current named cache, so a SAVED is expected before
        // connectivity is turned off.
        run(() -> has(CACHE + "SAVED"));
        // With no active network info the service is expected to refuse the download outright.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/offline/song.mp3"));
    }

    @Test
    public void refusedMimeTypeAndHttpErrorAreErrors() {
        String page = base + "/page";
        service.download(page);
        run(() -> has(CACHE + "ERROR"));
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The HTML content type is refused before the body is read, so no file is ever created for
        // the page.
        assertFalse(new File(service.getFilePath(page)).exists());
        String missing = base + "/missing.ogg";
        service.download(missing);
        run(() -> all(CACHE + "ERROR").size() == 2);
        // The HTTP status line becomes the error message, for example "HTTP 404 Not Found".
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
    }

    @Test
    public void failedDeleteIsAnErrorWithTheUnableToDeleteMessage() {
        String url = base + "/c4fail/song.mp3";
        String path = downloaded(url);
        // A folder that holds a file cannot be deleted.
        assertTrue(new File(path).delete() && new File(path, "child").mkdirs());
        assertTrue(service.deleteCache(url));
        run(() -> has(CACHE + "ERROR"));
        Intent error = last(CACHE + "ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
