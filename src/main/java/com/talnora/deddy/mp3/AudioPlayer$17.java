/*
 * Receives fetched track info and shows it. It closes the fetching dialog, resets and refills the
 * player's info fields from the item and the result, refreshes the track view, sets
 * showingTrackInfo, prepares the dialog and then shows it.
 */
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
    	player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    	AudioPlayer.resetTrackInfo(player);
		
		
		player.infoLocation = item.file;
		// A null result still opens the dialog, with artist, album and genre left blank. Location
		// and title always come from the item.
		if (info != null)
		{
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoTitle = item.title;
		
		AudioPlayer.updateTrackView(player);
		
		player.showingTrackInfo = true;
		
		// Prepared after the fields are filled and showingTrackInfo is set.
		AudioPlayer.prepareTrackDialog(player);
		
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
