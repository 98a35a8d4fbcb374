/*
 * Drives a single fetch as a small state machine. fetch registers this object for the cache
 * broadcasts and then binds AudioCacheService. onServiceConnected switches the service to
 * cacheFilename and asks for the URL. onReceive turns the first matching DOWNLOADED,
 * ALREADY_IN_CACHE or STATUS_CHANGE broadcast into a result for the Listener. Every outcome passes
 * through finish, which sets finished, unregisters and unbinds. The Listener therefore gets at
 * most one onResult, and an onStatus only before a failure result.
 */
package com.elrerex.chrisbrownsongs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches one track into the audio cache: binds AudioCacheService, makes the playlist's cache file
 * current, asks for the download and reports the service's broadcasts for that URL to its Listener,
 * then lets the service go.
 */
final class TrackFetcher extends BroadcastReceiver implements ServiceConnection {
    /**
     * onStatus reports a failure message with a code: -1 when the fetch failed, -3 when it was
     * cancelled. onResult follows it.
     */
    interface Listener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }

    private static final String PREFIX = "com.example.chrisbrownsongs.";

    private final Context context;
    private final String cacheFilename;
    private final Listener listener;
    private String url;
    /**
     * Set once by finish. It stops later broadcasts from producing a second result.
     */
    private boolean finished;

    TrackFetcher(final Context context, final String cacheFilename, final Listener listener) {
        this.context = context;
        this.cacheFilename = cacheFilename;
        this.listener = listener;
    }

    void fetch(final String url) {
        this.url = url;
        final IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before binding, so any broadcast the download request causes
        // can already be caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this,
            Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Expects the service's onBind to return a ServiceBinder whose service implements
        // AudioCacheCallbacks. Anything else makes this cast throw.
        final AudioCacheCallbacks cache =
            (AudioCacheCallbacks) ((ServiceBinder<?>) binder).getService();
        // The current cache is switched before download is asked, in this order.
        cache.setCurrentCache(cacheFilename);
        if (!cache.download(url)) {
            fail(R.string.fetch_failed, -1);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (finished) {
            return;
        }
        // Status changes name the URL in the FILE extra. Only ERROR and CANCELLED end the fetch;
        // other states are ignored.
        if (intent.getAction().endsWith(".STATUS_CHANGE")) {
            if (url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                final String state = intent.getStringExtra(PREFIX + "extra.STATUS");
                if (CacheItem.CacheState.ERROR.name().equals(state)) {
                    fail(R.string.fetch_failed, -1);
                } else if (CacheItem.CacheState.CANCELLED.name().equals(state)) {
                    fail(R.string.fetch_cancelled, -3);
                }
            }
        } else if (url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            // DOWNLOADED and ALREADY_IN_CACHE both carry the local path in TO_PATH, which becomes
            // the result. finish runs first, so finished is already set when the listener is
            // called.
            finish();
            listener.onResult(new FetchResult(intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }

    /**
     * Sends the status first, then unbinds, then gives a null-path result.
     */
    private void fail(final int message, final int code) {
        listener.onStatus(context.getString(message), code);
        finish();
        listener.onResult(new FetchResult(null));
    }

    /** Stops listening and unbinds; later calls do nothing. */
    void finish() {
        // The flag keeps this to one call of unbindService, which throws for a connection that is
        // no longer bound.
        if (!finished) {
            finished = true;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context.unbindService(this);
        }
    }
}
