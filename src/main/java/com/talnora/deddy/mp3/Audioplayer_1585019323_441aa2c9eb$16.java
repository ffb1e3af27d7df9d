package com.talnora.deddy.mp3;

/**
 * Forwards a loaded file for this item to the owner. Only some errors are recorded.
 */
final class Audioplayer_1585019323_441aa2c9eb$16 implements Mp3FileReader.Listener {
    final Audioplayer_1585019323_441aa2c9eb owner;
    final AudioItem item;
     
    Audioplayer_1585019323_441aa2c9eb$16(Audioplayer_1585019323_441aa2c9eb audioplayer, AudioItem i)
    {
        this.owner = audioplayer;
        this.item = i;
    }

    @Override
    public final void onLoaded(Mp3File mp3File) {
        Audioplayer_1585019323_441aa2c9eb.access$3300(this.owner, this.item, mp3File);
    }

    @Override
    public final void onError(String filename, int reason) {
        // Only these two reason codes store the filename. Other failures are dropped.
        if(reason == -3 || reason == -1) {
            this.owner.failedFilename = filename;
        }
    }
}
