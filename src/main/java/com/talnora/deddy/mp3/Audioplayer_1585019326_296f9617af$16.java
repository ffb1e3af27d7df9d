package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_296f9617af$16 implements TrackLoader.AudioItemListener {

	final Audioplayer_1585019326_296f9617af this$0;
	
	final AudioItem val$item;
	
	Audioplayer_1585019326_296f9617af$16(final Audioplayer_1585019326_296f9617af this$0, final AudioItem val$item) 
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) 
	{
		// Passes the result on together with the item captured when the listener was created.
		Audioplayer_1585019326_296f9617af.handleLoadResult(this$0, val$item, result);
	}
	
	@Override
	public final void onStatus(final String errorMessage, final int errorCode) 
	{
		// Only these error codes keep their message
		if (errorCode == TrackLoader.STATUS_NOT_FOUND || errorCode == TrackLoader.STATUS_ERROR) 
		{
			// Any other code leaves statusMessage as it was, so an earlier message is kept.
			this$0.statusMessage = errorMessage;
		}
	}
}
