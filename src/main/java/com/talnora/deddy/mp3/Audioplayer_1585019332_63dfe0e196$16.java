package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_63dfe0e196$16 implements TrackLoader.AudioItemListener {

    final Audioplayer_1585019332_63dfe0e196 this$0;
    final AudioItem val$item;

    Audioplayer_1585019332_63dfe0e196$16(Audioplayer_1585019332_63dfe0e196 outer, AudioItem item) {
        super();
        this$0 = outer;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1585019332_63dfe0e196.handleLoadResult(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message on the outer object; any other code leaves
        // statusMessage unchanged.
        if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR)
            this$0.statusMessage = message;
    }
}
