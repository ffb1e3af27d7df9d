/*
 * Adapts TrackLoader's listener interface for one audio item, carrying the activity and the item
 * so results go back to that activity. Loaded results are handed to the activity's static
 * handleLoadResult, and messages for the not-found and error codes are stored on the activity as
 * statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_ba7045f1f8$16 implements TrackLoader.AudioItemListener {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	final AudioItem audioItem;
	
	Audioplayer_1585019325_ba7045f1f8$16(Audioplayer_1585019325_ba7045f1f8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1585019325_ba7045f1f8.handleLoadResult(outer, audioItem, loadResult);
	}

	@Override
	public final void onStatus(String message, int explanation) {
		// Only explanation codes -3 and -1 are kept as statusMessage. Other messages are ignored.
		if (explanation == TrackLoader.STATUS_NOT_FOUND ||
				explanation == TrackLoader.STATUS_ERROR) 
			outer.statusMessage = message;
	}
	
}
