/*
 * Listener created per audio item that hands the load result, with the captured item, to the outer
 * class's handleLoadResult, and keeps only not-found and error status messages.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_19ea45a5fe$16 implements TrackLoader.AudioItemListener {

    final Audioplayer_1585019325_19ea45a5fe          outer;
    final AudioItem                      audioItem;                         

    Audioplayer_1585019325_19ea45a5fe$16(final Audioplayer_1585019325_19ea45a5fe outer, final AudioItem audioItem) {
        this.outer      = outer;
        this.audioItem = audioItem;        
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        // The captured audioItem tells the handler which item the result belongs to.
        Audioplayer_1585019325_19ea45a5fe.handleLoadResult(outer, audioItem, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message in statusMessage; other codes are ignored.
        if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR) {
            // A later qualifying message replaces the earlier one; other codes leave it unchanged.
            outer.statusMessage = message;
        }
    }
}
