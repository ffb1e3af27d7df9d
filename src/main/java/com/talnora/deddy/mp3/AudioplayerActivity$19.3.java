/*
 * Runs when track info cannot be fetched: it removes the dialog with id 3 and shows a long toast
 * with the unable_to_get_track_info string instead of the track dialog.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    final AudioplayerActivity owner;


    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
        owner = audioplayerActivity;

    }

    @Override
    public final void run() {
        owner.removeDialog(0x3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
