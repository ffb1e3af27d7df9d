/*
 * Task that closes the fetching-track-info dialog and shows a long toast saying track info could
 * not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
