/*
 * Runnable that closes the fetching-track-info dialog and shows a toast saying track info could
 * not be fetched.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019326_296f9617af$19 implements Runnable {

	final Audioplayer_1585019326_296f9617af this$0;
	
	Audioplayer_1585019326_296f9617af$19(final Audioplayer_1585019326_296f9617af this$0) 
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() 
	{
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
