/*
 * Listener for loading one audio item. A successful result goes to Audioplayer.handleLoadResult
 * together with the captured player and item.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$16 implements AudioLoader.AudioItemListener {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer.handleLoadResult(this.this$0, item, result);
    }

    @Override
    public final void onLoadFailed(String message, int result) {
        // Only a not-found or error status records the message in lastErrorMessage; other failure
        // statuses leave it unchanged.
        if (result == TrackLoader.STATUS_NOT_FOUND || result == TrackLoader.STATUS_ERROR) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
