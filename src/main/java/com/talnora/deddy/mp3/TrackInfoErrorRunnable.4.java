package com.talnora.deddy.mp3;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that the track info could not
 * be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1585019339_749a2274cb audioplayer;
    TrackInfoErrorRunnable(Audioplayer_1585019339_749a2274cb audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; showingTrackInfo and the track fields are left unchanged.
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Toast needs a thread with a Looper, so this runnable must run on one, such as the UI
        // thread.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
