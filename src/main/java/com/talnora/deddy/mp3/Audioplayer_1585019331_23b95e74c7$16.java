/*
 * Listener tied to one player and one audio item for a track load. onLoaded passes the result,
 * together with both of them, to the player's static handleLoadResult. onStatus copies only some
 * messages into the player's statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019331_23b95e74c7$16 implements TrackLoader.AudioItemListener {

    final Audioplayer_1585019331_23b95e74c7 owner;
    final AudioItem item;
    
    Audioplayer_1585019331_23b95e74c7$16(
            final Audioplayer_1585019331_23b95e74c7 audioplayer,
            final AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loaderVariables)
    {
        Audioplayer_1585019331_23b95e74c7.handleLoadResult(owner, item, loaderVariables);
    }
    
    @Override
    public final void onStatus(final String errorMsg, final int errorCode)
    {
        // Only codes -3 and -1 are recorded. Any other code leaves statusMessage unchanged.
        if (errorCode != -3 && errorCode != -1)
            return;
        owner.statusMessage = errorMsg;
    }
}
