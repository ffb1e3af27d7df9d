/*
 * Handles a failed track info lookup: it removes the fetching dialog and shows a long toast saying
 * the track information could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019339_7b4b0bfa09$19 implements Runnable {
    final Audioplayer_1585019339_7b4b0bfa09 audioPlayer;

    Audioplayer_1585019339_7b4b0bfa09$19(Audioplayer_1585019339_7b4b0bfa09 audioPlayer) {
        super();

        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
