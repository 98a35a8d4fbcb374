package com.elrerex.chrisbrownsongs;

import android.widget.Toast;

final class Audio556984$19 implements Runnable {
	final Audio556984 this$0;

	Audio556984$19(Audio556984 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first; the duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
