/*
 * Binds one AudioItem and its Audioplayer to a TrackLoader listener: a finished load goes with
 * that item to Audioplayer.handleLoadResult, and status callbacks may store a message on the
 * player.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$16 implements TrackLoader.AudioItemListener {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer outer;

    Audioplayer$16(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        Audioplayer.handleLoadResult(outer, val$item, paramLoadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only not-found and error codes replace statusMessage; any other code is ignored, so an
        // earlier message stays.
        if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR) {
            outer.statusMessage = message;
        }
    }
}
