/*
 * Failure path for a track info request: it removes the fetching dialog and shows a long toast
 * saying that the track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final  class AudioPlayerActivity$19 implements Runnable{
	final AudioPlayerActivity this$0;

	AudioPlayerActivity$19(AudioPlayerActivity paramAudioPlayerActivity) {
        this.this$0 = paramAudioPlayerActivity;
    }
    @Override
    public final void run()
    {
    	this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
