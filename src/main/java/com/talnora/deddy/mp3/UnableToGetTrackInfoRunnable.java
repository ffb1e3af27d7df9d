/*
 * Removes the fetching-track-info dialog from Audioplayer_1585019338_e1ca3c82ac and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Audioplayer_1585019338_e1ca3c82ac parent;

    UnableToGetTrackInfoRunnable(Audioplayer_1585019338_e1ca3c82ac parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(
            parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
       ).show();
    }

}
