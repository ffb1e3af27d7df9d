/*
 * Runnable that closes the fetching-track-info dialog and reports the failure in a toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019325_40e6bf3e08$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1585019325_40e6bf3e08 outer;

    Audioplayer_1585019325_40e6bf3e08$19(Audioplayer_1585019325_40e6bf3e08 audioplayer)
    {
        outer = audioplayer;
    }
}
