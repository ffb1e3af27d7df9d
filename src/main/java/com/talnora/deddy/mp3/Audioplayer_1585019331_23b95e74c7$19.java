/*
 * Runnable that closes the fetching track info dialog and tells the user the info could not be
 * obtained. The toast duration 1 is Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019331_23b95e74c7$19 implements Runnable {

    final Audioplayer_1585019331_23b95e74c7  owner;
    
    Audioplayer_1585019331_23b95e74c7$19(
            final Audioplayer_1585019331_23b95e74c7 audioplayer)
    {
        owner = audioplayer;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
