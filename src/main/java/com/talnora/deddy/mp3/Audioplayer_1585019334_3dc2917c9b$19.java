/*
 * Closes the fetching dialog and shows a long toast on this activity saying that the track info
 * could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019334_3dc2917c9b$19 implements Runnable {
	
	final Audioplayer_1585019334_3dc2917c9b this$0;
	
	Audioplayer_1585019334_3dc2917c9b$19(final Audioplayer_1585019334_3dc2917c9b this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
