package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3dc2917c9b$16 implements TrackLoader.AudioItemListener {
	
	final AudioItem item;
	final Audioplayer_1585019334_3dc2917c9b this$0;
	
	Audioplayer_1585019334_3dc2917c9b$16(final Audioplayer_1585019334_3dc2917c9b this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1585019334_3dc2917c9b.handleLoadResult(this$0, item, result);
	}
	
	@Override
	public final void onStatus(final String error, final int status) {
		// Only these two status codes store the error text in statusMessage. Any other status is
		// ignored.
		if(status == TrackLoader.STATUS_NOT_FOUND || status == TrackLoader.STATUS_ERROR) {
			this$0.statusMessage = error;
		}
	}
}
