package com.talnora.deddy.mp3;

import android.widget.Toast;

/**
 * Runnable that closes the fetching dialog and tells the user the track info could not be fetched.
 */
final class Audioplayer_1585019323_441aa2c9eb$19 implements Runnable {
    final Audioplayer_1585019323_441aa2c9eb owner;
    
    Audioplayer_1585019323_441aa2c9eb$19(Audioplayer_1585019323_441aa2c9eb audioplayer)
    {
        this.owner = audioplayer;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
