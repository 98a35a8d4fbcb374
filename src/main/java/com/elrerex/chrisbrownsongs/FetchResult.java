package com.elrerex.chrisbrownsongs;

/**
 * The end of a fetch: the local path of the track's file, or null when the fetch failed.
 */
final class FetchResult {
    final String path;

    FetchResult(final String path) {
        this.path = path;
    }
}
