/*
 * Fills the player's track-info fields from a fetched TrackInfo for one captured item, then
 * replaces the fetching dialog with the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_e4d4fbc603$17 implements TrackInfoCallback {

	final Audioplayer_1585019332_e4d4fbc603 this$0;
	final AudioItem val$mSelectedItem;


	Audioplayer_1585019332_e4d4fbc603$17(Audioplayer_1585019332_e4d4fbc603 audioplayer_1585019332_e4d4fbc603, AudioItem audioitem) {
		this$0 = audioplayer_1585019332_e4d4fbc603;
		val$mSelectedItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019332_e4d4fbc603.resetTrackInfo(this$0);
		this$0.infoTitle = val$mSelectedItem.title;
		// A null result still opens the dialog, with artist, album and year left blank; title and
		// location always come from the captured item.
		if(trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment field is never taken from the track info and is always left empty.
		this$0.infoComment = "";
		this$0.infoLocation = val$mSelectedItem.file;
		Audioplayer_1585019332_e4d4fbc603.updateTrackView(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1585019332_e4d4fbc603.prepareTrackDialog(this$0);
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
