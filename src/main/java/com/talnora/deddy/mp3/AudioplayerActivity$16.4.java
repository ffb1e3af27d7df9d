/*
 * Forwards the result of loading one audio item to the player activity's static handler. It keeps
 * a loader status message on the activity only when the status code reports not-found or error.
 */
package com.talnora.deddy.mp3;

/** Listener hasil memuat item audio. */
final class AudioplayerActivity$16 implements AudioItemLoader.AudioItemListener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity,
            AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        AudioplayerActivity.handleLoadResult(player, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Loader status handler
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR) {
            player.statusMessage = s;
        }
    }
}
