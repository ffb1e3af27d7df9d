package com.talnora.deddy.mp3;

import android.widget.Toast;

/** Callback error loading info lagu. */
final class AudioplayerActivity$19
implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        player = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed and a long toast is shown; no track fields change.
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Tidak bisa mendapatkan info lagu
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
