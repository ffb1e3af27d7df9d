package com.talnora.deddy.mp3;

final class Audioplayer_1586875302_bcdab0870e$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1586875302_bcdab0870e player;
    final AudioItem item;

    Audioplayer_1586875302_bcdab0870e$16(
            Audioplayer_1586875302_bcdab0870e player,
            AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1586875302_bcdab0870e.handleLoadResult(player, item, result);
    }

    @Override
    public final void onStatus(String errorMessage, int errorType) {
        // Only error types -3 and -1 store the message. Every other type is ignored and leaves
        // statusMessage as it was.
        if ((errorType == TrackLoader.STATUS_NOT_FOUND) || (errorType == TrackLoader.STATUS_ERROR)) {
            player.statusMessage = errorMessage;
        }
    }
}
