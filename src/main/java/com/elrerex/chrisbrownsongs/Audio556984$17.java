package com.elrerex.chrisbrownsongs;

final class Audio556984$17 implements TrackInfoListener {
	final Audio556984 this$0;
	final AudioItem val$item;

	Audio556984$17(Audio556984 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio556984.access$4500(this$0);
		this$0.infoTitle = val$item.title;
		// A null info still leads to dialog 2, with artist, album and year set to empty strings,
		// never null.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio556984.access$4300(this$0);
		this$0.infoReady = true;
		Audio556984.access$4700(this$0);
		this$0.showDialog(2);
	}
}
