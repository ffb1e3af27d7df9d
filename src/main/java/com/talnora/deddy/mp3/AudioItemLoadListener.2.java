/*
 * Passes a track loader's callbacks for one AudioItem back to Audioplayer_1585019338_e1ca3c82ac. A
 * finished load goes to its static handleLoadResult together with the item. An error only stores
 * its message in the player's loadErrorMessage, and any other code leaves that field unchanged.
 */
package com.talnora.deddy.mp3;

final class AudioItemLoadListener implements TrackLoader.AudioItemListener {

    private final Audioplayer_1585019338_e1ca3c82ac parent;
    private final AudioItem item;

    AudioItemLoadListener(Audioplayer_1585019338_e1ca3c82ac parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1585019338_e1ca3c82ac.handleLoadResult(parent, item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep their message
        switch (errorCode) {
        case -1:
        case -3:
            parent.loadErrorMessage = errorMsg;
            break;
        }
    }
}
