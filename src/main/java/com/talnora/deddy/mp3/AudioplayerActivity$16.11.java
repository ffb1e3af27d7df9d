/*
 * Callback given to a track loader for one audio item: a finished load goes to the activity's
 * result handler, and a not-found or error status stores its message on the activity.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements AudioTrackLoader.LoadCallback {

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		AudioplayerActivity.handleLoadResult(outer, item, loadResult);
	}

	@Override
	public final void onStatus(String message, int code) {
		if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR)) {
			outer.statusMessage = message;
		}
	}

}
