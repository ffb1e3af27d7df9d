/*
 * Runnable that closes the fetching dialog and shows a toast saying track info could not be read.
 * The 1 passed is the value of Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1610246310_c850eb8c94$19 implements Runnable {
    final Audioplayer_1610246310_c850eb8c94 owner;

    Audioplayer_1610246310_c850eb8c94$19(Audioplayer_1610246310_c850eb8c94 audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
