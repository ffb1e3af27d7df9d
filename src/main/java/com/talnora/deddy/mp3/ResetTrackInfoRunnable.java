/*
 * Replaces the fetching dialog with the track info dialog for an item, showing only the item's
 * title and description and leaving artist, album, year and comment empty.
 */
package com.talnora.deddy.mp3;

final class ResetTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1585019339_a7ecf273db player;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audioplayer_1585019339_a7ecf273db player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019339_a7ecf273db.resetTrackInfo(player);
		Audioplayer_1585019339_a7ecf273db.prepareTrackDialog(player);
		// These fields are set after prepareTrackDialog and before updateTrackView, which renders
		// them.
		player.infoTitle = item.title; 
		player.infoArtist = "";   	
        player.infoAlbum = "";    	
        player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;     	
        Audioplayer_1585019339_a7ecf273db.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
