/*
 * Listener tied to one player and audio item: a finished load goes to the player's static
 * handleLoadResult, and a not-found or error status stores the failing path in the player's
 * statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_427ebd469b$16 implements TrackLoader.AudioItemListener {
	final Audioplayer_1585019332_427ebd469b player;
	final AudioItem item;

	Audioplayer_1585019332_427ebd469b$16(Audioplayer_1585019332_427ebd469b player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1585019332_427ebd469b.handleLoadResult(player, item, result);
	}

	@Override
	public final void onStatus(String audioPath, int loadResult) {
		// Only codes -3 and -1 record the path; any other code leaves statusMessage unchanged.
		if (loadResult == TrackLoader.STATUS_NOT_FOUND || loadResult == TrackLoader.STATUS_ERROR) {
			player.statusMessage = audioPath;
		}
	}
}
