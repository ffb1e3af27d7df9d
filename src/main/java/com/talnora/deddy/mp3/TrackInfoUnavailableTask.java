package com.talnora.deddy.mp3;

import android.widget.Toast;

/** Simple runnable which displays a toast indicating that
 * track info is not available. */
final class TrackInfoUnavailableTask implements Runnable {
    final Audioplayer_1585019325_d5e7531f25 player;

    TrackInfoUnavailableTask(Audioplayer_1585019325_d5e7531f25 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // player serves as the toast's Context. No track info field on the player is changed.
        final Toast t = Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
