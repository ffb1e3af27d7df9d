/*
 * Listens for one audio item's load on behalf of a player. Loaded results are passed to the
 * player's handleLoadResult.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_7b4b0bfa09$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019339_7b4b0bfa09 audioPlayer;
    final AudioItem item;

    Audioplayer_1585019339_7b4b0bfa09$16(Audioplayer_1585019339_7b4b0bfa09 audioPlayer,
            AudioItem audioItem) {
        super();

        this.audioPlayer = audioPlayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1585019339_7b4b0bfa09.handleLoadResult(audioPlayer, item, loadResult);
    }

    @Override
    public final void onStatus(String errorString, int errorCode) {
        // Only not-found and error codes store their message in statusMessage; any other status
        // code is ignored.
        if (errorCode == TrackLoader.STATUS_NOT_FOUND || errorCode == TrackLoader.STATUS_ERROR) {
            audioPlayer.statusMessage = errorString;
        }
    }
}
