/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019325_19ea45a5fe$19 implements Runnable {

    final Audioplayer_1585019325_19ea45a5fe          outer;
                         

    Audioplayer_1585019325_19ea45a5fe$19(final Audioplayer_1585019325_19ea45a5fe outer) {
        this.outer      = outer;
        
    }

    @Override
    public final void run() {
        // Dialog 3: progress
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

        // The outer activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
