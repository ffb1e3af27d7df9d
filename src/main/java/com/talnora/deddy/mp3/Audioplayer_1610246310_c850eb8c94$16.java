/*
 * Listener bound to one player and one audio item. It passes load results to the player's
 * handleLoadResult together with that item.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1610246310_c850eb8c94$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1610246310_c850eb8c94 owner;
    final AudioItem audioItem;

    Audioplayer_1610246310_c850eb8c94$16(Audioplayer_1610246310_c850eb8c94 audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1610246310_c850eb8c94.handleLoadResult(this.owner, this.audioItem, loadResult);
    }

    @Override
    public final void onStatus(String error, int status) {
        // Status codes -3 and -1 both store the error text in statusMessage. Every other code is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.owner.statusMessage = error;
            default:
        }
    }
}
