/*
 * Closes the track-info fetching dialog and shows a toast saying the track info could not be
 * obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019332_e4d4fbc603$19 implements Runnable {

	final Audioplayer_1585019332_e4d4fbc603 this$0;


	Audioplayer_1585019332_e4d4fbc603$19(Audioplayer_1585019332_e4d4fbc603 audioplayer_1585019332_e4d4fbc603) {
		this$0 = audioplayer_1585019332_e4d4fbc603;
	}

	@Override
	public final void run() {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
