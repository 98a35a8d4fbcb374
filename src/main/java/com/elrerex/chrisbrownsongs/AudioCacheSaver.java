package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED, or ERROR, with FILENAME. Also holds the two steps that
 * FileDownloader, AudioCacheLoader and AudioCacheUpdater share with it: the foreground start and
 * the reply broadcast.
 */
public class AudioCacheSaver extends IntentService {
    /** The notification of the services started with startForegroundService, apart from the download one. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (final IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        broadcast(this, "com.example.chrisbrownsongs.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * A service started with startForegroundService must call startForeground promptly, on each
     * start; the channel is the one AudioCacheService creates.
     */
    static void startForeground(final Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
    }

    /** Sends action as a local broadcast in category DEFAULT, with the request's extras passed back. */
    static void broadcast(final Context context, final String action, final Intent request) {
        final Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
