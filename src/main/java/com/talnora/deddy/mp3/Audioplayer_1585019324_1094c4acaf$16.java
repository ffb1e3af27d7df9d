package com.talnora.deddy.mp3;

/**
 * Pairs one AudioItem with the load callback, so handleLoadResult gets the result together with the
 * item it was requested for.
 */
final class TrackLoadListener implements AudioItemLoader.AudioItemListener {
	
	final Audioplayer_1585019324_1094c4acaf this$0;
	final AudioItem item;

	TrackLoadListener(Audioplayer_1585019324_1094c4acaf activity, AudioItem paramAudioItem) {
		this.this$0 = activity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult paramLoadResult) {
		Audioplayer_1585019324_1094c4acaf.handleLoadResult(this.this$0, this.item, paramLoadResult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// only the messages of status codes -3 and -1 are kept
		if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
			this.this$0.errorMessage = message;
	}
}
