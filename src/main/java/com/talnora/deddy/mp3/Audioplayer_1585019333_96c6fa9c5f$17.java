/*
 * Fills the player's track-info fields when track metadata arrives. It clears any old values,
 * takes title and location from the item, and takes artist, album and year from the metadata or
 * leaves them blank. It then refreshes the view and shows the track-info dialog in place of the
 * fetching dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_96c6fa9c5f$17 implements TrackInfoCallback {

	private final Audioplayer_1585019333_96c6fa9c5f player;
	private final AudioItem item;

	Audioplayer_1585019333_96c6fa9c5f$17(Audioplayer_1585019333_96c6fa9c5f $this, AudioItem item) {
		player = $this;
		this.item = item;
	}

	// implements TrackInfoCallback
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019333_96c6fa9c5f.resetTrackInfo(player);
		player.infoTitle = item.title;
		// A null result still shows the dialog, with only title and location filled.
		if(trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		}
		else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoLocation = item.file;
		Audioplayer_1585019333_96c6fa9c5f.updateTrackView(player);
		player.showingTrackInfo = true;
		// Runs after every field is set, so the dialog is prepared from the new values.
		Audioplayer_1585019333_96c6fa9c5f.prepareTrackDialog(player);
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
