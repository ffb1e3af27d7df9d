/*
 * Runnable that closes the fetching-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity player1)
    {
        player = player1;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
