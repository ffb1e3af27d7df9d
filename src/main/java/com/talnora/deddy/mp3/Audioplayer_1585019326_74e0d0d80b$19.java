/*
 * Ends a failed track info fetch by closing the progress dialog and showing a long toast; the
 * duration value 1 equals Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019326_74e0d0d80b$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1585019326_74e0d0d80b activity;

    Audioplayer_1585019326_74e0d0d80b$19(Audioplayer_1585019326_74e0d0d80b audioplayer_1585019326_74e0d0d80b)
    {
        activity = audioplayer_1585019326_74e0d0d80b;
    }
}
