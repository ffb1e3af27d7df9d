/*
 * Closes the owner's fetching dialog and reports with a long toast that the track info could not
 * be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audioplayer_1585019339_32c0d7e63a audioplayer) {
        owner = audioplayer;
    }

	@Override
	public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1585019339_32c0d7e63a owner;
}
