package com.talnora.deddy.mp3;

/**
 * Handles track load callbacks for an audio item.
 */
final class TrackLoadListener implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019339_749a2274cb audioplayer;
    final AudioItem item;
    TrackLoadListener(
            Audioplayer_1585019339_749a2274cb audioplayer,
            AudioItem ai) {
        this.audioplayer = audioplayer;
        item = ai;
    }
            @Override
    public final void onLoaded(LoadResult result) {
        // Passes the result along with the item this listener was created for.
        Audioplayer_1585019339_749a2274cb.handleLoadResult(audioplayer, item, result);
    }
            @Override
    public final void onStatus(
    String message,
    int what) {
        // Only codes -3 and -1 keep the message in statusMessage; other codes are dropped.
        if(what == TrackLoader.STATUS_NOT_FOUND || what == TrackLoader.STATUS_ERROR) {
                audioplayer.statusMessage = message;
        }
    }
}
