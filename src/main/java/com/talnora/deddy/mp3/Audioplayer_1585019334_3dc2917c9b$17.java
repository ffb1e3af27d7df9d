/*
 * Takes looked-up track details for one item and shows them. It closes the fetching dialog, resets
 * the activity's info fields and fills them from the item and the result, refreshes the track
 * view, then opens the track info dialog. A null result leaves artist, album and genre empty, and
 * the comment is always cleared.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3dc2917c9b$17 implements TrackInfoCallback {
	
	final AudioItem item;
	final Audioplayer_1585019334_3dc2917c9b this$0;
	
	Audioplayer_1585019334_3dc2917c9b$17(final Audioplayer_1585019334_3dc2917c9b this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019334_3dc2917c9b.resetTrackInfo(this$0);
		this$0.infoTitle = item.title;
		if(result != null) {
			this$0.infoArtist = result.artist;
			this$0.infoAlbum = result.album;
			this$0.infoGenre = result.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = item.file;
		Audioplayer_1585019334_3dc2917c9b.updateTrackView(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1585019334_3dc2917c9b.prepareTrackDialog(this$0);
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
