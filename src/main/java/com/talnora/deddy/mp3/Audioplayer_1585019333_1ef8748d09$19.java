/*
 * Runnable that closes the fetching dialog and shows a long toast saying track info could not be
 * obtained, with the player serving as the Context.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019333_1ef8748d09$19 implements Runnable {
    final Audioplayer_1585019333_1ef8748d09 player;

    Audioplayer_1585019333_1ef8748d09$19(Audioplayer_1585019333_1ef8748d09 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
