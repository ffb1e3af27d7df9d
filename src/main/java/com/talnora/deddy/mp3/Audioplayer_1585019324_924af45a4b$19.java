package com.talnora.deddy.mp3;

import android.widget.Toast;

/**
 * Handles a track-info fetch that failed by removing the fetching dialog and showing a toast with
 * the unable_to_get_track_info string.
 */
final class Audioplayer_1585019324_924af45a4b$19 implements Runnable {
    final Audioplayer_1585019324_924af45a4b this$0;

    Audioplayer_1585019324_924af45a4b$19(Audioplayer_1585019324_924af45a4b audioplayer_1585019324_924af45a4b) {
        super();
        this$0 = audioplayer_1585019324_924af45a4b;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
