/*
 * Load listener tied to one player activity and one audio item. It hands the finished load result
 * to the activity's static handleLoadResult, and keeps the message from not-found or error status
 * updates in statusMessage.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_482e4b9e31$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019339_482e4b9e31 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1585019339_482e4b9e31$16(Audioplayer_1585019339_482e4b9e31 audioplayer_1585019339_482e4b9e31, AudioItem audioitem) {
        this$0 = audioplayer_1585019339_482e4b9e31;
        val$audioItem = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // The item captured at construction is passed along, so the result is handled for the item
        // that started this load.
        Audioplayer_1585019339_482e4b9e31.handleLoadResult(this$0, val$audioItem, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // codes -3 and -1 carry an error message
        if(i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
            this$0.statusMessage = s;
    }
}
