/*
 * Shows the track-info dialog with only the item's title and file, leaving artist, album, year and
 * comment blank. It removes the fetching dialog first.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_96c6fa9c5f$18 implements Runnable {

	private final Audioplayer_1585019333_96c6fa9c5f player;
	private final AudioItem item;


	Audioplayer_1585019333_96c6fa9c5f$18(Audioplayer_1585019333_96c6fa9c5f $this, AudioItem item) {
		player = $this;
		this.item = item;
	}


	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019333_96c6fa9c5f.resetTrackInfo(player);
		// Here the dialog is prepared before the fields are assigned, unlike the track-info
		// callback, which prepares it after.
		Audioplayer_1585019333_96c6fa9c5f.prepareTrackDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoLocation = item.file;
		Audioplayer_1585019333_96c6fa9c5f.updateTrackView(player);
		player.showingTrackInfo = true;
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
