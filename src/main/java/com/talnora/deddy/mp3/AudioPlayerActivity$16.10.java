/*
 * Passes a track loader's callbacks for one audio item to the player activity: a finished load
 * goes, with the item, to the activity's result handler, and a failure status records the failing
 * URL.
 */
package com.talnora.deddy.mp3;

final  class AudioPlayerActivity$16 implements TrackLoader.AudioItemListener{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	AudioPlayerActivity$16(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }
    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
    	onTrackData(paramLoadResult);
    }

    public final void onTrackData(LoadResult paramLoadResult) {
    	AudioPlayerActivity.handleLoadResult(this.this$0, this.audioItem, paramLoadResult);
    }
    
    @Override
    public final void onStatus(String paramURLString, int errId) {
    	onError(paramURLString, errId);
    }

    public final void onError(String paramURLString, int errId) {
	    // Any other status code is ignored, so lastErrorUrl keeps its earlier value.
	    if ((errId == TrackLoader.STATUS_NOT_FOUND) || (errId == TrackLoader.STATUS_ERROR))
	    	this.this$0.lastErrorUrl = paramURLString;
    }
}
