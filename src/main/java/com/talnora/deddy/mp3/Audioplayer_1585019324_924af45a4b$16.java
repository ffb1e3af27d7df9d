/*
 * Listens for one track load on behalf of an Audioplayer_1585019324_924af45a4b activity and an
 * AudioItem. onLoaded passes the result, together with the item captured at construction, to the
 * activity's static handleLoadResult, and onStatus records some status messages in the activity.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_924af45a4b$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019324_924af45a4b this$0;
    /**
     * The item whose load started this listener, so each result is paired with the item it was
     * requested for.
     */
    final AudioItem val$item;

    Audioplayer_1585019324_924af45a4b$16(Audioplayer_1585019324_924af45a4b activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_1585019324_924af45a4b.handleLoadResult(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store the message in statusMessage. Other status codes are
        // ignored.
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
            this$0.statusMessage = s;
    }
}
