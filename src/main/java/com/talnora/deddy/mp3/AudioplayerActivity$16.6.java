/*
 * Callback for loading one audio item: a load result is passed to
 * AudioplayerActivity.handleLoadResult together with the activity and the item, and an error can
 * set the activity's loadErrorMessage.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements AudioTrackLoader.LoadCallback {
	AudioplayerActivity$16(final AudioplayerActivity audioplayer,
			final AudioItem audioPlayItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioPlayItem;
	}

	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;

	@Override
	public final void onLoadResult(final LoadResult result) {
		AudioplayerActivity.handleLoadResult(audioplayer, audioItem, result);
	}

	@Override
	public final void onError(final String message, final int type) {
		// Only not-found and error statuses store the message; any other type leaves
		// loadErrorMessage as it was.
		if (type == TrackLoader.STATUS_NOT_FOUND || type == TrackLoader.STATUS_ERROR) {
			audioplayer.loadErrorMessage = message;
		}
	}
}
