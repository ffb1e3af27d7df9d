/*
 * Shows the track-info dialog once details arrive: the fetching dialog is removed, the info fields
 * are reset and then filled from trackInfo, or blanked when it is null, and the view is refreshed
 * before the dialog is prepared and shown.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_427ebd469b$17 implements TrackInfoCallback {
	final Audioplayer_1585019332_427ebd469b player;
	final AudioItem item;

	Audioplayer_1585019332_427ebd469b$17(Audioplayer_1585019332_427ebd469b player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019332_427ebd469b.resetTrackInfo(player);
		player.infoLocation = item.file;
		if (null != trackInfo) {
			player.infoTrackTitle = trackInfo.title;
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
		} else {
			player.infoTrackTitle = "";
			player.infoArtist = "";
			player.infoAlbum = "";
		}
		// Genre is never taken from trackInfo and always shows empty; the bit rate always comes
		// from the audio item.
		player.infoGenre = "";
		player.infoBitRate = item.bitRate;
		Audioplayer_1585019332_427ebd469b.updateTrackView(player);
		player.showingTrackInfo = true;
		Audioplayer_1585019332_427ebd469b.prepareTrackDialog(player);
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
