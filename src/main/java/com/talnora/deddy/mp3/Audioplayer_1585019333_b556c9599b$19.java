/*
 * Closes the fetching dialog and shows a long toast saying track info could not be obtained, with
 * no other change of state.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019333_b556c9599b$19 implements Runnable {
    final Audioplayer_1585019333_b556c9599b audioplayer;
    Audioplayer_1585019333_b556c9599b$19(Audioplayer_1585019333_b556c9599b audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(audioplayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
