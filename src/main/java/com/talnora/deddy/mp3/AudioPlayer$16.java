/*
 * Listener tied to one player and one audio item: a finished load goes with both to the player's
 * static result handler, and a not-found or error status stores the URI as statusMessage.
 */
package com.talnora.deddy.mp3;

final class AudioPlayer$16 implements TrackLoader.AudioItemListener {
    final AudioPlayer player;
    final AudioItem item;
    
	AudioPlayer$16(AudioPlayer handler,
			AudioItem item) 
	{
		player = handler;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult res)
	{
		AudioPlayer.handleLoadResult(player, item, res);
	}
	
	@Override
	public final void onStatus(String audioURI, int error)
	{
		// Only -3 and -1 record the statusMessage; any other error code is ignored.
		if (error == TrackLoader.STATUS_NOT_FOUND || error == TrackLoader.STATUS_ERROR)
		{
			player.statusMessage = audioURI;
		}
	}
}
