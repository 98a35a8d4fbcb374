package com.elrerex.chrisbrownsongs;

/**
 * Shows dialog 2 with only val$item's title and path; artist, album, year and comment are empty
 * strings.
 */
final class Audio556987$18 implements Runnable {
	final Audio556987 this$0;
	final AudioItem val$item;

	Audio556987$18(Audio556987 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio556987.access$4500(this$0);
		Audio556987.access$4700(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audio556987.access$4300(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
