package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache other than the current one. SET_DOWNLOADED marks KEY downloaded at
 * PATH in the cache named AUDIO_CACHE_FILENAME (the registered map, else the one saved in its
 * file, else a new one), saves that file and broadcasts SAVED, or ERROR, passing back KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String result = "ERROR";
        if ("com.example.chrisbrownsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.example.chrisbrownsongs.extra.KEY");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        cache.load(this, filename);
                    } catch (final FileNotFoundException e) {
                        // Nothing saved yet: the new map starts empty.
                    }
                }
                cache.setFilePath(key, intent.getStringExtra("com.example.chrisbrownsongs.extra.PATH"));
                cache.setFileFlag(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (final IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        AudioCacheSaver.broadcast(this, "com.example.chrisbrownsongs.AudioCacheUpdater.broadcast." + result, intent);
    }
}
