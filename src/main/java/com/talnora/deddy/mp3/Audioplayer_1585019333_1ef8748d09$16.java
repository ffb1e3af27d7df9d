/*
 * Forwards a track-load result for one AudioItem to the player's handleLoadResult, and keeps the
 * message of a not-found or error status in the player's statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_1ef8748d09$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019333_1ef8748d09 player;
    final AudioItem audioItem;

    Audioplayer_1585019333_1ef8748d09$16(Audioplayer_1585019333_1ef8748d09 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1585019333_1ef8748d09.handleLoadResult(this.player, this.audioItem, result);
    }

    @Override
    public final void onStatus(String errorMessage, int errorCode) {
        // Any other status code leaves statusMessage unchanged.
        if (errorCode == TrackLoader.STATUS_NOT_FOUND || errorCode == TrackLoader.STATUS_ERROR) {
            player.statusMessage = errorMessage;
        }
    }
}
