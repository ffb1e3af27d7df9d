/*
 * Closes the fetching dialog and shows a long toast with the unable_to_get_track_info string
 * instead of a track dialog.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019332_63dfe0e196$19 implements Runnable {

    final Audioplayer_1585019332_63dfe0e196 this$0;

    Audioplayer_1585019332_63dfe0e196$19(Audioplayer_1585019332_63dfe0e196 outer) {
        super();
        this$0 = outer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
