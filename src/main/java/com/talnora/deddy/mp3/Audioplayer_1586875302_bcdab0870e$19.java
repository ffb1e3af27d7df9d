/*
 * Closes the fetching dialog and shows the unable_to_get_track_info string as a long toast instead
 * of opening the track-info dialog.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1586875302_bcdab0870e$19 implements Runnable {
    final Audioplayer_1586875302_bcdab0870e player;

    Audioplayer_1586875302_bcdab0870e$19(
            Audioplayer_1586875302_bcdab0870e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
