package com.talnora.deddy.mp3;

final class AudioPlayer$17 implements TrackInfoCallback {
	
    final AudioPlayer player;
    final AudioItem item;
    
	AudioPlayer$17(AudioPlayer handler, AudioItem item)
	{
		player = handler;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
    	// Currently showing FETCHING_TRACK_INFO dialog		
    	player.removeDialog(3);
    	// Finished before the fields are filled.
    	AudioPlayer.finishTrackInfoFetch(player);
		
		
		player.trackUri = item.uri;
		if (info != null)
		{
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackGenre = info.genre;
		} else
		{
			// Missing info becomes empty strings, not null. The title always comes from the item.
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackTitle = item.title;
		
		AudioPlayer.applyTrackInfo(player);
		
		player.trackInfoReady = true;
		
		// Prepared after the fields are filled and trackInfoReady is set.
		AudioPlayer.prepareTrackDialog(player);
		
		player.showDialog(2);
	}
}
