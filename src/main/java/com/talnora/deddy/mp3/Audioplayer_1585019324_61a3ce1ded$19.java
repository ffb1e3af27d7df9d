/*
 * Handles a failed track-info fetch: closes the fetching dialog and shows a long toast saying
 * track info could not be got.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019324_61a3ce1ded$19 implements Runnable {
	
	final Audioplayer_1585019324_61a3ce1ded outer;

	Audioplayer_1585019324_61a3ce1ded$19(Audioplayer_1585019324_61a3ce1ded paramAudioplayer) {
		outer = paramAudioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText( outer, R.string.unable_to_get_track_info, 1).show();
	}					

}
