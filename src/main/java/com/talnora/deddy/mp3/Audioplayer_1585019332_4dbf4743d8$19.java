package com.talnora.deddy.mp3;

import android.widget.Toast;

/**
 * Closes the fetching dialog and shows a toast saying the track info could not be obtained.
 */
final class Audioplayer_1585019332_4dbf4743d8$19 implements Runnable {
    final Audioplayer_1585019332_4dbf4743d8 owner;

    Audioplayer_1585019332_4dbf4743d8$19(Audioplayer_1585019332_4dbf4743d8 audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
