package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET that sends ACCEPT_HEADER, one intent at a time on
 * the worker thread. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras passed back. An
 * HTTP error or a Content-Type in UNACCEPTABLE_MIME_TYPES is an ERROR. The CANCEL action is handled
 * in onStartCommand, on the main thread, so that it reaches a download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.chrisbrownsongs.extra.";
    private static final String BROADCAST = "com.example.chrisbrownsongs.FileDownloader.broadcast.";

    /** Written on the main thread, read by the worker between reads. */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.example.chrisbrownsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUrls.add(url);
        } else {
            // A new request for the URL outlives an earlier cancel.
            cancelledUrls.remove(url);
        }
        // The cancel goes to super as well, so the queue's stop accounting stays right; the
        // worker ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.getAction() != null) {
            return; // A cancel, already handled in onStartCommand.
        }
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheSaver.broadcast(this, BROADCAST + "DOWNLOADING", intent);
        String error = null;
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((code / 100) != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = "Unacceptable content type " + type;
            } else {
                final long total = Math.max(connection.getContentLength(), 0);
                long at = 0;
                long lastProgress = 0;
                written = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; !cancelledUrls.contains(url) && ((n = in.read(buffer)) > 0); ) {
                        out.write(buffer, 0, n);
                        at += n;
                        // At most two progress updates a second.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            intent.putExtra(EXTRA + "PROGRESS_BYTES", at).putExtra(EXTRA + "TOTAL_BYTES", total);
                            AudioCacheSaver.broadcast(this, BROADCAST + "PROGRESS", intent);
                        }
                    }
                }
            }
        } catch (final IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final boolean cancelled = cancelledUrls.remove(url);
        if (written && (cancelled || (error != null))) {
            // Only a file this download wrote to is deleted.
            file.delete();
        }
        if (cancelled) {
            AudioCacheSaver.broadcast(this, BROADCAST + "CANCELLED", intent);
        } else if (error != null) {
            AudioCacheSaver.broadcast(this, BROADCAST + "ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            AudioCacheSaver.broadcast(this, BROADCAST + "DOWNLOADED", intent);
        }
    }
}
