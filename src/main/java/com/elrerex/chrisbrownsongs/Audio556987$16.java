package com.elrerex.chrisbrownsongs;

/**
 * Relays fetch results for val$item to this$0; only status codes -3 and -1 update statusMessage.
 */
final class Audio556987$16 implements TrackFetcher.Listener {
	final Audio556987 this$0;
	final AudioItem val$item;

	Audio556987$16(Audio556987 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		Audio556987.access$2900(this$0, val$item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		if ((code == -3) || (code == -1))
			this$0.statusMessage = message;
	}
}
