package com.elrerex.chrisbrownsongs;

/**
 * Receives the tags of a track once they are read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
