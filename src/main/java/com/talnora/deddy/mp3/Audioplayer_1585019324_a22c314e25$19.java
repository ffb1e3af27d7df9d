/*
 * Closes the track-info fetching dialog and reports the failure with a long toast, since the
 * literal 1 equals Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019324_a22c314e25$19 implements Runnable {
    final Audioplayer_1585019324_a22c314e25 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1585019324_a22c314e25$19(Audioplayer_1585019324_a22c314e25 this$0) {
        this.this$0 = this$0;
    }
}
