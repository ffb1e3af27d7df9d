/*
 * Runs when track info can't be fetched: removes the fetching dialog and shows a long toast with
 * the failure string instead of the info dialog.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final /* synthetic */ Audioplayer outer;

    Audioplayer$19(Audioplayer paramAudioplayer) {
        outer = paramAudioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
