/*
 * Forwards the outcome of loading one audio item back to the activity that started the load. A
 * successful result goes to the activity's static handleLoadResult, along with the item captured
 * at construction. An error only records its message on the activity, and only for the two listed
 * codes.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements AudioItemLoader.AudioItemListener {

    final AudioplayerActivity owner;

    final AudioItem item ;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;

    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioplayerActivity.handleLoadResult(owner, item,result);
    }

    @Override
    public final void onError(String message, int error) {
        // only these error codes keep their message
        if (error == TrackLoader.STATUS_NOT_FOUND || error == TrackLoader.STATUS_ERROR) {
            owner.errorMessage = message;
        }
    }

}
