/*
 * Forwards one item's load result to the player's static handler. The status message is kept only
 * for the not-found and error codes; all other codes are ignored.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_6873509e95$16 implements TrackLoader.AudioItemListener {

    @Override
    public final void onLoaded(LoadResult lr) {
        Audioplayer_1585019332_6873509e95.handleLoadResult(player, item, lr);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep their message
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
            player.statusMessage = s;
    }

    Audioplayer_1585019332_6873509e95$16(Audioplayer_1585019332_6873509e95 audio_player, AudioItem audioitem)
    {
        player = audio_player;
        item = audioitem;
    }

    final Audioplayer_1585019332_6873509e95 player;
    final AudioItem item;
}
