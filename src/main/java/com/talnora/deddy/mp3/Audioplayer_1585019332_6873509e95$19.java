/*
 * Dismisses the fetching dialog and shows a long toast saying track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019332_6873509e95$19 implements Runnable {

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1585019332_6873509e95$19(Audioplayer_1585019332_6873509e95 audio_player)
    {
        player = audio_player;
    }

    final Audioplayer_1585019332_6873509e95 player;
}
