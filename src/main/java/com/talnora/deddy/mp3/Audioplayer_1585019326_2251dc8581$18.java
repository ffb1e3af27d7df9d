/*
 * Opens the track info dialog for one item when no track info is available, with only its title
 * and file filled and every other field left empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_2251dc8581$18 implements Runnable {

	final Audioplayer_1585019326_2251dc8581 player;
	final AudioItem item;

	Audioplayer_1585019326_2251dc8581$18(Audioplayer_1585019326_2251dc8581 ptrToPlayer, final AudioItem item) {
		this.player = ptrToPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019326_2251dc8581.resetTrackInfo(this.player);
		// Unlike the callback version, prepareTrackDialog runs here before the fields are filled.
		Audioplayer_1585019326_2251dc8581.prepareTrackDialog(this.player);
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoLocation = this.item.file;
		Audioplayer_1585019326_2251dc8581.updateTrackView(this.player);
		// showingTrackInfo is set just before showDialog, as in the callback path.
		this.player.showingTrackInfo = true;
		this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
