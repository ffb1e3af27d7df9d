/*
 * Passes one AudioItem's lookup outcome back to its AudioplayerActivity: the final result goes to
 * handleLoadResult along with that item, and status reports update the activity's statusMessage
 * only for the not-found and error codes.
 */
package com.talnora.deddy.mp3;

final class LookupCallback implements TrackLoader.AudioItemListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    LookupCallback(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity; item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioplayerActivity.handleLoadResult(owner, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their message
        if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
            owner.statusMessage = message;
    }
}
