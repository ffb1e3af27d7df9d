/*
 * Fallback that shows the track-info dialog without fetched details: only location and bit rate
 * come from the audio item, and every text field is blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_427ebd469b$18 implements Runnable {
	final Audioplayer_1585019332_427ebd469b player;
	final AudioItem item;

	Audioplayer_1585019332_427ebd469b$18(Audioplayer_1585019332_427ebd469b player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019332_427ebd469b.resetTrackInfo(player);
		// Unlike the callback path, the dialog is prepared before the fields are filled; the view
		// update still comes after them.
		Audioplayer_1585019332_427ebd469b.prepareTrackDialog(player);
		player.infoLocation = item.file;
		player.infoTrackTitle = "";
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoBitRate = item.bitRate;
		Audioplayer_1585019332_427ebd469b.updateTrackView(player);
		player.showingTrackInfo = true;
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
