/*
 * Closes the fetching dialog and tells the user, in a toast, that track info could not be
 * obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioPlayerActivity$19
    implements Runnable
{

    AudioPlayerActivity$19(AudioPlayerActivity outerClass)
    {
        outer = outerClass;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioPlayerActivity outer;
}
