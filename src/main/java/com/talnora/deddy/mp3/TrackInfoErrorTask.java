/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be found.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1585019339_3e623fbd3a owner;

    TrackInfoErrorTask(Audioplayer_1585019339_3e623fbd3a owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
