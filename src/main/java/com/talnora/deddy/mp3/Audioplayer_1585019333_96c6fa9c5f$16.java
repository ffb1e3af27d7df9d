/*
 * Forwards track-loading results and status reports for one AudioItem back to the player that
 * started the load, keeping the player and item for use when the callbacks arrive.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_96c6fa9c5f$16 implements TrackLoader.AudioItemListener {

	private final Audioplayer_1585019333_96c6fa9c5f player;
	private final AudioItem item;

	Audioplayer_1585019333_96c6fa9c5f$16(Audioplayer_1585019333_96c6fa9c5f $this, AudioItem item) {
		player = $this;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// Passes the captured player and item along with the result to the player's static
		// handler.
		Audioplayer_1585019333_96c6fa9c5f.handleLoadResult(player, item, result);
	}

	// implements AudioItemListener
	@Override
	public final void onStatus(String fileName, int error) {
		// Only error codes -3 and -1 record the statusMessage. Any other error is ignored.
		if(error == TrackLoader.STATUS_NOT_FOUND
				|| error == TrackLoader.STATUS_ERROR) {
			// The file name, not an error text, is stored as the status message.
			player.statusMessage = fileName;
		}
	}
}
