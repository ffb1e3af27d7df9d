package com.talnora.deddy.mp3;

/**
 * Shows the track info dialog for an item, without any extra track details.
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1585019324_1094c4acaf this$0;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1585019324_1094c4acaf activity, AudioItem paramAudioItem) {
		this.this$0 = activity;
		this.item = paramAudioItem;
	}

	/**
	 * Same steps as TrackInfoReceiver with a null TrackInfo, except that prepareTrackDialog runs before
	 * the fields are set instead of after.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog (Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_1094c4acaf.resetTrackInfo(this.this$0);
		Audioplayer_1585019324_1094c4acaf.prepareTrackDialog(this.this$0);

		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		Audioplayer_1585019324_1094c4acaf.updateTrackView(this.this$0);
		this.this$0.trackInfoRequested = true;
        this.this$0.showDialog (Audioplayer.DIALOG_TRACK_INFO);
	}
}
