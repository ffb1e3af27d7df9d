/*
 * Ends a track-info fetch without a result: it removes the fetching dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019334_1f5aef8669$19 implements Runnable {
    final Audioplayer_1585019334_1f5aef8669 audioplayer;

    Audioplayer_1585019334_1f5aef8669$19(Audioplayer_1585019334_1f5aef8669 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
