/*
 * Listener created for one AudioItem that hands a track's load result back to its owning player,
 * and stores the message of failed status reports in owner.statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_4dbf4743d8$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019332_4dbf4743d8 owner;
    final AudioItem item;

    Audioplayer_1585019332_4dbf4743d8$16(Audioplayer_1585019332_4dbf4743d8 audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        // The captured item is passed along so the owner knows which track the result belongs to.
        Audioplayer_1585019332_4dbf4743d8.handleLoadResult(this.owner, this.item, loadResult);
    }

    @Override
    public final void onStatus(String error, int statusCode) {
        // Only codes -3 and -1 update statusMessage. Other codes are dropped.
        if (statusCode == TrackLoader.STATUS_NOT_FOUND || statusCode == TrackLoader.STATUS_ERROR) {
            this.owner.statusMessage = error;
        }
    }
}
