/*
 * Relays a track loader's callbacks for one audio item to its player, passing each load result
 * together with that item to the player's static result handler.
 */
package com.talnora.deddy.mp3;

final class ItemLoadListener implements TrackLoader.AudioItemListener {

    final AudioItem item;
    final Audioplayer_1585019332_32a1044473  player;

    ItemLoadListener( final Audioplayer_1585019332_32a1044473 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        Audioplayer_1585019332_32a1044473.handleLoadResult(player, item, result);
    }

    @Override
    public final void onStatus(final String s, final int n) {
        // Only codes -3 and -1 replace the player's status message; every other code is ignored.
        switch (n) {
            case -3:
            case -1:
                player.statusMessage = s;
                break;
        }
    }
}
