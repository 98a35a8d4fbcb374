package com.elrerex.chrisbrownsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService and
 * then broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 * FILENAME and MERGE_AND_DELETE are passed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
        String result = "ERROR";
        try {
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException | JSONException e) {
            // Reported as ERROR.
        }
        AudioCacheSaver.broadcast(this, "com.example.chrisbrownsongs.AudioCacheLoader.broadcast." + result, intent);
    }
}
