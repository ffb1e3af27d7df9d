/*
 * Failure path for a track info lookup: it removes the fetching dialog and shows a long toast
 * saying the info could not be fetched.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final Audioplayer this$0;

    Audioplayer$19(Audioplayer audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
