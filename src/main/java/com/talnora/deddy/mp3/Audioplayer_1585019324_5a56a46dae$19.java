/*
 * Runnable that closes the fetching-track-info dialog and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019324_5a56a46dae$19 implements Runnable {
    final Audioplayer_1585019324_5a56a46dae owner;
    
    Audioplayer_1585019324_5a56a46dae$19(Audioplayer_1585019324_5a56a46dae param1) {
        owner = param1;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }        
}
