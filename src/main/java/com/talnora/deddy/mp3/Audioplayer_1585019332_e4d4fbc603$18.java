/*
 * Opens the track-info dialog for one captured item with only its title and file location filled
 * in, closing the fetching dialog first.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_e4d4fbc603$18 implements Runnable {

	final Audioplayer_1585019332_e4d4fbc603 this$0;
	final AudioItem val$mSelectedItem;


	Audioplayer_1585019332_e4d4fbc603$18(Audioplayer_1585019332_e4d4fbc603 audioplayer_1585019332_e4d4fbc603, AudioItem audioitem) {
		this$0 = audioplayer_1585019332_e4d4fbc603;
		val$mSelectedItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019332_e4d4fbc603.resetTrackInfo(this$0);
		// Unlike the fetched-info path, the dialog is prepared here before the fields are set.
		Audioplayer_1585019332_e4d4fbc603.prepareTrackDialog(this$0);
		this$0.infoTitle = val$mSelectedItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$mSelectedItem.file;
		Audioplayer_1585019332_e4d4fbc603.updateTrackView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
