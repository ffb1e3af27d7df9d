/*
 * Handles fetched track info by closing the fetching dialog and filling the player's info fields.
 * Title and description come from the item, and artist, album and year come from the info. It then
 * refreshes the track view and shows the track info dialog.
 */
package com.talnora.deddy.mp3;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audioplayer_1585019339_a7ecf273db player;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audioplayer_1585019339_a7ecf273db player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019339_a7ecf273db.resetTrackInfo(player);
		player.infoTitle = item.title; 
		// A null info leaves artist, album and year empty, matching ResetTrackInfoRunnable, but
		// here prepareTrackDialog runs after the view update.
		if (info != null) {
			player.infoArtist = info.artist;   	
			player.infoAlbum  = info.album;    	
			player.infoYear = info.year;    	
		} else {
            player.infoArtist = "";   	
            player.infoAlbum = "";    	
            player.infoYear = "";    	
		}
		player.infoComment = "";
		player.infoDescription = item.description;     	
        Audioplayer_1585019339_a7ecf273db.updateTrackView(player);
        player.showingTrackInfo = true;
        Audioplayer_1585019339_a7ecf273db.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
