/*
 * Receives the track info fetched for one AudioItem, closes the fetching dialog on the activity,
 * fills its info fields from the result, then shows the track info dialog.
 */
package com.talnora.deddy.mp3;

final class TrackInfoReceiver implements TrackInfoCallback {
	
	final Audioplayer_1585019324_1094c4acaf this$0;
	final AudioItem item;

	TrackInfoReceiver(Audioplayer_1585019324_1094c4acaf activity, AudioItem paramAudioItem) {
		this.this$0 = activity;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramPlaylistInfo) {
		this.this$0.removeDialog (Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019324_1094c4acaf.resetTrackInfo(this.this$0);
		this.this$0.infoTitle = this.item.title;
		// A null result still shows the dialog, with title and location taken from the item and
		// the other fields left blank.
		if (paramPlaylistInfo != null) {
			this.this$0.infoArtist = paramPlaylistInfo.artist;
			this.this$0.infoAlbum = paramPlaylistInfo.album;
			this.this$0.infoYear = paramPlaylistInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		// The comment is left empty in both cases.
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.item.file;
		Audioplayer_1585019324_1094c4acaf.updateTrackView(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1585019324_1094c4acaf.prepareTrackDialog(this.this$0);
        this.this$0.showDialog (Audioplayer.DIALOG_TRACK_INFO);
	}
}
