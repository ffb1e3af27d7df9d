package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3dc2917c9b$17 implements TrackInfoCallback {
	
	final AudioItem item;
	final Audioplayer_1585019334_3dc2917c9b this$0;
	
	Audioplayer_1585019334_3dc2917c9b$17(final Audioplayer_1585019334_3dc2917c9b this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	/**
	 * A null result still shows dialog 2, with artist, album and genre left empty. Title and URL
	 * always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.trackTitle = item.title;
		if(result != null) {
			this$0.trackArtist = result.artist;
			this$0.trackAlbum = result.album;
			this$0.trackGenre = result.genre;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		this$0.updateTrackInfoText();
		this$0.trackInfoAvailable = true;
		this$0.updateTrackInfoViews();
		this$0.showDialog(2);
	}
}
