/*
 * Listener tied to one Audioplayer and one AudioItem: a finished load is handed to
 * Audioplayer.handleLoadResult with both, and status reports may set statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$16 implements AudioItemLoader.AudioItemListener {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer.handleLoadResult(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the not-found and error codes overwrite statusMessage; any other code is ignored.
        if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR) {
            this$0.statusMessage = message;
        }
    }
}
