/*
 * Opens the track info dialog using only the item's file and title, with artist, album, genre and
 * comment set blank.
 */
package com.talnora.deddy.mp3;

final class AudioPlayer$18 implements Runnable { 
    final AudioPlayer player;
    final AudioItem item;
    
	AudioPlayer$18(AudioPlayer activityHandler, AudioItem item)
	{
		player = activityHandler;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
    	// Currently showing FETCHING_TRACK_INFO dialog		
    	player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    	AudioPlayer.resetTrackInfo(player);
    	
    	// This prepares the dialog before the info fields below are assigned, which is the reverse
    	// of the order in AudioPlayer$17.
    	AudioPlayer.prepareTrackDialog(player);	
		player.infoLocation = item.file;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoTitle = item.title;
		
		AudioPlayer.updateTrackView(player);
		
		player.showingTrackInfo = true;
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);		
	}
}
