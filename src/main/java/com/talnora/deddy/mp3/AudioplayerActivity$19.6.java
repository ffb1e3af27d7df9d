/*
 * Removes the fetching-track-info dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	AudioplayerActivity$19(final AudioplayerActivity audioplayer) {
		this.audioplayer = audioplayer;
	}

	private final AudioplayerActivity audioplayer;

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		final Toast toast = Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
