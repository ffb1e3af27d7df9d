package com.talnora.deddy.mp3;

/**
 * Forwards the load result for this item to the player's static handler.
 */
final class AudioTrackLoadCallback implements TrackLoader.AudioItemListener {

	final Audioplayer_1585019339_a7ecf273db player;
	final AudioItem item;

	AudioTrackLoadCallback(Audioplayer_1585019339_a7ecf273db player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1585019339_a7ecf273db.handleLoadResult(player, item, result);
	}

	@Override
	public final void onStatus(String mediaUrl, int wasLoading) {
		// Only these two codes record the statusMessage on the player. Other codes are ignored.
		if (wasLoading == TrackLoader.STATUS_NOT_FOUND
				|| wasLoading == TrackLoader.STATUS_ERROR) {
			player.statusMessage = mediaUrl;
		}
	}
}
