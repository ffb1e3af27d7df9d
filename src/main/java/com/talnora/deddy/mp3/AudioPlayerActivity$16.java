/*
 * Relays a track load started for one audio item back to the activity. A finished load goes to the
 * activity's static result handler together with the item, and a status report may replace the
 * activity's status message.
 */
package com.talnora.deddy.mp3;

final class AudioPlayerActivity$16 implements TrackLoader.AudioItemListener {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$16(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudioPlayerActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
		// The item captured at construction is passed along so the handler knows which entry the
		// result belongs to.
		AudioPlayerActivity.handleLoadResult(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String error, int errorCode)
    {
      // Only error codes -3 and -1 are kept in statusMessage; any other code is dropped.
      if ((errorCode == TrackLoader.STATUS_NOT_FOUND) || (errorCode == TrackLoader.STATUS_ERROR)) {
        this$0.statusMessage = error;
      }
    }
}
