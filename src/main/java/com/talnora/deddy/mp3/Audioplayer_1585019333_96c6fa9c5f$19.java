/*
 * Dismisses the fetching-track-info dialog and shows a long toast saying the track information
 * could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019333_96c6fa9c5f$19 implements Runnable {

	private final Audioplayer_1585019333_96c6fa9c5f player;

	Audioplayer_1585019333_96c6fa9c5f$19(final Audioplayer_1585019333_96c6fa9c5f audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
