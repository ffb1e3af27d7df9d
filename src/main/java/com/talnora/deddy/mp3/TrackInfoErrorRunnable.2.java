/*
 * Closes the fetching-track-info dialog and shows a toast saying track info could not be
 * retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1585019332_32a1044473 player;

    TrackInfoErrorRunnable(final Audioplayer_1585019332_32a1044473 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
