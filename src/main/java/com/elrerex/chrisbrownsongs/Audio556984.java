package com.elrerex.chrisbrownsongs;

import android.app.Activity;

/**
 * SKELETON: to be written.
 */
public class Audio556984 extends Activity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoReady;

    static void access$2900(final Audio556984 audio, final AudioItem item, final FetchResult result) { }
    static void access$4300(final Audio556984 audio) { }
    static void access$4500(final Audio556984 audio) { }
    static void access$4700(final Audio556984 audio) { }
}
