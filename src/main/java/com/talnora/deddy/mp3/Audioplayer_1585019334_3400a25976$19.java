/*
 * Runnable that dismisses the fetching dialog and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019334_3400a25976$19 implements Runnable {

	final Audioplayer_1585019334_3400a25976 outer;

	Audioplayer_1585019334_3400a25976$19(Audioplayer_1585019334_3400a25976 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
