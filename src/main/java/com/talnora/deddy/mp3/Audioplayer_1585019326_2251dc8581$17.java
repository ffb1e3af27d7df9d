/*
 * Receives fetched track info for one item and swaps the fetching-progress dialog for the track
 * info dialog.
 */
package com.talnora.deddy.mp3;

/**
 * Fills the player's track info fields for this item, then calls showDialog(Audioplayer.DIALOG_TRACK_INFO).
 */
final class Audioplayer_1585019326_2251dc8581$17 implements TrackInfoCallback {

	final Audioplayer_1585019326_2251dc8581 player;
	final AudioItem item;

	Audioplayer_1585019326_2251dc8581$17(Audioplayer_1585019326_2251dc8581 ptrToPlayer, final AudioItem item) {
		this.player = ptrToPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fetching dialog is removed before any field changes.
		this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		// Clearing first means no field from an earlier track survives; title and location always
		// come from the item.
		Audioplayer_1585019326_2251dc8581.resetTrackInfo(this.player);
		this.player.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.player.infoArtist = trackInfo.artist;
			this.player.infoAlbum = trackInfo.album;
			this.player.infoGenre = trackInfo.genre;
		}
		else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoLocation = this.item.file;
		Audioplayer_1585019326_2251dc8581.updateTrackView(this.player);
		// This is set only after every field is filled, just before showDialog(Audioplayer.DIALOG_TRACK_INFO).
		this.player.showingTrackInfo = true;
		// prepareTrackDialog runs after updateTrackView, so it sees the filled fields.
		Audioplayer_1585019326_2251dc8581.prepareTrackDialog(this.player);
		this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
