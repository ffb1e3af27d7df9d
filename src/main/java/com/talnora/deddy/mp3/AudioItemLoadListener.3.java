/*
 * Receives a track-load outcome for one item on behalf of an owning player: successful results go
 * to the player's static handleLoadResult along with the item, and failures may leave a message on
 * the owner.
 */
package com.talnora.deddy.mp3;

final class AudioItemLoadListener implements TrackLoader.AudioItemListener {
	AudioItemLoadListener(Audioplayer_1585019339_32c0d7e63a audioplayer, AudioItem item) {
        owner = audioplayer;
        this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
        Audioplayer_1585019339_32c0d7e63a.handleLoadResult(owner, item, result);
	}

	@Override
	public final void onError(String error, int status) {
		// Only these status codes keep the error message
		if (status == TrackLoader.STATUS_NOT_FOUND
				|| status == TrackLoader.STATUS_ERROR)
        {
			// Other statuses are dropped silently, so lastError keeps whatever an earlier failure
			// stored.
			owner.lastError = error;
		}
	}

    private final Audioplayer_1585019339_32c0d7e63a owner;
	private final AudioItem item;
	
}
