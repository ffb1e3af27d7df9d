/*
 * Listens for one audio item's track load, passing the result to the player's static
 * handleLoadResult and keeping load error messages in the player's statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_2251dc8581$16 implements TrackLoader.AudioItemListener {

	final Audioplayer_1585019326_2251dc8581 player;
	final AudioItem item;

	Audioplayer_1585019326_2251dc8581$16(Audioplayer_1585019326_2251dc8581 ptrToPlayer, final AudioItem item) {
		this.player = ptrToPlayer;
		this.item = item;
	}

	/**
	 * The player and item captured at construction are passed through unchanged.
	 */
	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1585019326_2251dc8581.handleLoadResult(this.player, this.item, result);
	}

	@Override
	public final void onStatus(String errorMessage, int errorType) {
		// Only error types -3 and -1 keep the message in statusMessage; other error types are
		// dropped.
		if (errorType == TrackLoader.STATUS_NOT_FOUND || errorType == TrackLoader.STATUS_ERROR) {
			this.player.statusMessage = errorMessage;
		}
	}

}
