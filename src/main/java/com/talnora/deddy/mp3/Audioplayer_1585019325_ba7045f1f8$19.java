/*
 * Runnable that closes the fetching-track-info dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019325_ba7045f1f8$19 implements Runnable {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	
	Audioplayer_1585019325_ba7045f1f8$19(Audioplayer_1585019325_ba7045f1f8 activity) {
		outer = activity;		
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(outer, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
