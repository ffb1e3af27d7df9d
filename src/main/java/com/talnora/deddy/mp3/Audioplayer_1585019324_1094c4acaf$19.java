/*
 * Closes the activity's fetching-track-info dialog, then shows a long toast saying the track info
 * could not be got.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1585019324_1094c4acaf this$0;

	TrackInfoFailedRunnable(Audioplayer_1585019324_1094c4acaf activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
