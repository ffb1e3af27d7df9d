package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_b556c9599b$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019333_b556c9599b audioplayer;
    final AudioItem item;
    Audioplayer_1585019333_b556c9599b$16(Audioplayer_1585019333_b556c9599b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1585019333_b556c9599b.handleLoadResult(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message. Every other code is ignored, and
        // statusMessage keeps its previous value.
        if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR) {
            audioplayer.statusMessage = message;
        }
    }
}
