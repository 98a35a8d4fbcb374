package com.elrerex.chrisbrownsongs;

import android.content.Context;

/**
 * SKELETON: to be written.
 */
final class TrackFetcher {
    interface Listener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }

    TrackFetcher(final Context context, final String cacheFilename, final Listener listener) {
    }

    void fetch(final String url) {
    }
}
