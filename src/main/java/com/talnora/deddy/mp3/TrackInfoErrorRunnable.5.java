/*
 * Closes the player's fetching-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1585019339_a7ecf273db player;

	TrackInfoErrorRunnable(Audioplayer_1585019339_a7ecf273db player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
