/*
 * When fetching track info fails, this closes the fetching dialog and shows a long toast, since
 * duration 1 equals Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final AudioplayerActivity owner;

    TrackInfoFailedRunnable(AudioplayerActivity activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
