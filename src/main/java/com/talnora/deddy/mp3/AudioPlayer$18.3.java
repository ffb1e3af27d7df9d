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
    	player.removeDialog(3);
    	AudioPlayer.finishTrackInfoFetch(player);
    	
    	// Unlike the info callback, this prepares the dialog before the fields are cleared.
    	AudioPlayer.prepareTrackDialog(player);	
		player.trackUri = item.uri;
		// Fallback with no track info: every info field is blank and only the item's URI and title
		// are kept.
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackTitle = item.title;
		
		AudioPlayer.applyTrackInfo(player);
		
		player.trackInfoReady = true;
		player.showDialog(2);		
	}
}
