/*
 * Run when track info can't be fetched: it closes the fetching dialog and shows a long toast
 * telling the user the information is unavailable.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019334_8fac9c9871$19 implements Runnable {
    final Audioplayer_1585019334_8fac9c9871 this$0;

    Audioplayer_1585019334_8fac9c9871$19(Audioplayer_1585019334_8fac9c9871 audioplayer_1585019334_8fac9c) {
        this.this$0 = audioplayer_1585019334_8fac9c;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
