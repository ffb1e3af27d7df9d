/*
 * Runnable that dismisses the fetching-track-info dialog and shows a toast saying track info could
 * not be retrieved; duration 1 is Toast.LENGTH_LONG.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019338_ff02432b5c$19
    implements Runnable
{

    final Audioplayer_1585019338_ff02432b5c activity;

    Audioplayer_1585019338_ff02432b5c$19(Audioplayer_1585019338_ff02432b5c audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
