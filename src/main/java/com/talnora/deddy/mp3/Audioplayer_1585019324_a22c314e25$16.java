/*
 * Listener bound to one activity instance and one audio item. It records failure messages on the
 * activity and passes the finished load result, with that item, to the activity's static handler.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_a22c314e25$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019324_a22c314e25 this$0;
    final AudioItem val$item;

    @Override
    public final void onStatus(String statusMessage, int progress) {
        // Keep the message only for these two status codes.
        if (progress == TrackLoader.STATUS_NOT_FOUND || progress == TrackLoader.STATUS_ERROR) {
            // Any other code leaves the last stored message unchanged.
            this$0.statusMessage = statusMessage;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1585019324_a22c314e25.handleLoadResult(this$0, val$item, result);
    }

    Audioplayer_1585019324_a22c314e25$16(Audioplayer_1585019324_a22c314e25 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
