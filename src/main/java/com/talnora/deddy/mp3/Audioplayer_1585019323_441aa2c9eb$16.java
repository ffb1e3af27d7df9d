/*
 * Listener that carries a track loader's results back to the Audioplayer_1585019323_441aa2c9eb it
 * was built with, tagged with the AudioItem it was created for.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019323_441aa2c9eb$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019323_441aa2c9eb owner;
    final AudioItem item;
     
    Audioplayer_1585019323_441aa2c9eb$16(Audioplayer_1585019323_441aa2c9eb audioplayer, AudioItem i)
    {
        this.owner = audioplayer;
        this.item = i;
    }

    @Override
    public final void onLoaded(LoadResult mp3File) {
        // Owner and item are passed along with the result, so the static handler knows which item
        // this load was for.
        Audioplayer_1585019323_441aa2c9eb.handleLoadResult(this.owner, this.item, mp3File);
    }

    @Override
    public final void onStatus(String filename, int reason) {
        // Only these two reason codes store the statusMessage. Other failures are dropped.
        if(reason == TrackLoader.STATUS_NOT_FOUND || reason == TrackLoader.STATUS_ERROR) {
            // The filename itself, not a message, is stored, and a later matching status
            // overwrites an earlier one.
            this.owner.statusMessage = filename;
        }
    }
}
