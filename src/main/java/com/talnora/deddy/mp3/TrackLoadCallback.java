package com.talnora.deddy.mp3;

/** Forwards a loaded track to the player and keeps the message of
 *  certain load errors. */
final class TrackLoadCallback implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019325_d5e7531f25 player;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1585019325_d5e7531f25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult i) {
        Audioplayer_1585019325_d5e7531f25.handleLoadResult(player, item, i);
    }

    @Override
    public final void onStatus(String extra, int errCode) {
        // Only codes -3 and -1 keep their message on the player; other errors are dropped here.
        if (errCode == TrackLoader.STATUS_NOT_FOUND
                || errCode == TrackLoader.STATUS_ERROR) {
            player.statusMessage = extra;
        }
    }
}
