package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3dc2917c9b$18 implements Runnable {
	
	final AudioItem item;
	final Audioplayer_1585019334_3dc2917c9b this$0;
	
	Audioplayer_1585019334_3dc2917c9b$18(final Audioplayer_1585019334_3dc2917c9b this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.updateTrackInfoViews();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		this$0.updateTrackInfoText();
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
