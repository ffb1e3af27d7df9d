/*
 * Closes the fetching dialog and shows a long toast saying that track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019332_427ebd469b$19 implements Runnable {
	final Audioplayer_1585019332_427ebd469b player;

	Audioplayer_1585019332_427ebd469b$19(Audioplayer_1585019332_427ebd469b player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
