package com.talnora.deddy.mp3;

/**
 * Fallback that shows the info dialog with only the title and description. Unlike
 * TrackInfoLoadCallback, it prepares the dialog before setting the fields.
 */
final class ResetTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1585019339_a7ecf273db player;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audioplayer_1585019339_a7ecf273db player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1585019339_a7ecf273db.hideTrackInfoProgress(player);
		Audioplayer_1585019339_a7ecf273db.prepareTrackInfoDialog(player);
		player.trackTitle = item.title; 
		player.trackArtist = "";   	
        player.trackAlbum = "";    	
        player.trackYear = "";
		player.trackComment = "";
		player.trackDescription = item.description;     	
        Audioplayer_1585019339_a7ecf273db.updateTrackInfoViews(player);
        player.trackInfoReady = true;
        player.showDialog(2);
	}
}
