/*
 * Forwards track-loading callbacks for one audio item to the player. A finished load goes to
 * handleLoadResult with the captured item, and status reports may update the player's status
 * message.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_1f5aef8669$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019334_1f5aef8669 audioplayer;
    final AudioItem item;

    Audioplayer_1585019334_1f5aef8669$16(Audioplayer_1585019334_1f5aef8669 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult r) {
        // The item captured at construction is passed back, so the result is matched to the track
        // that was requested.
        Audioplayer_1585019334_1f5aef8669.handleLoadResult(audioplayer, item, r);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 set statusMessage. Any other status is dropped without feedback.
        switch (status) {
            case -3:
            case -1:
                audioplayer.statusMessage = message;
                break;
            default:
                break;
        }
    }
}
