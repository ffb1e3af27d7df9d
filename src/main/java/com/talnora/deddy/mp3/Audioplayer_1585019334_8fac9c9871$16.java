/*
 * Listener bound to one activity and one audio item. It passes each load result, with both, to
 * handleLoadResult, and stores the message in statusMessage only for not-found or error status
 * codes, ignoring other codes.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_8fac9c9871$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019334_8fac9c9871 this$0;
    final AudioItem val$item;

    Audioplayer_1585019334_8fac9c9871$16(Audioplayer_1585019334_8fac9c9871 audioplayer_1585019334_8fac9c, AudioItem audioItem) {
        this.this$0 = audioplayer_1585019334_8fac9c;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1585019334_8fac9c9871.handleLoadResult(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        if (errorCode == TrackLoader.STATUS_NOT_FOUND || errorCode == TrackLoader.STATUS_ERROR) {
            this.this$0.statusMessage = message;
        }
    }
}
