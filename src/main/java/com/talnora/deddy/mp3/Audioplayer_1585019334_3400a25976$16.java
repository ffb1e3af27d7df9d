/*
 * Callback that handles a track load for one AudioItem: it passes results to the static
 * handleLoadResult and keeps the message only for not-found or error statuses.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3400a25976$16 implements TrackLoader.AudioItemListener {

	final Audioplayer_1585019334_3400a25976 outer;
	
	final AudioItem item;

	Audioplayer_1585019334_3400a25976$16(Audioplayer_1585019334_3400a25976 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audioplayer_1585019334_3400a25976.handleLoadResult(outer, item, result);
	}

	@Override
	public final void onStatus(String msg, int resId) {
		if (resId == TrackLoader.STATUS_NOT_FOUND || resId == TrackLoader.STATUS_ERROR) {
			outer.statusMessage = msg;
		}
	}
}
