/*
 * Removes the fetching dialog and shows a long toast saying track info could not be fetched.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019326_2251dc8581$19 implements Runnable {

	final Audioplayer_1585019326_2251dc8581 player;

	Audioplayer_1585019326_2251dc8581$19(Audioplayer_1585019326_2251dc8581 ptrToPlayer) {
		this.player = ptrToPlayer;
	}

	@Override
	public final void run() {
		this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		// The player serves as the Context for the toast.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
