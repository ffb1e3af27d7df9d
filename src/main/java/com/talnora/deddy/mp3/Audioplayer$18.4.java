/*
 * Runnable that shows the track-info dialog without fetched details. Title and location come from
 * the captured item, and artist, album, year and comment are blanked.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer.resetTrackInfo(this.this$0);
        // Unlike the TrackInfo callback, this prepares the dialog before the info fields are
        // refilled.
        Audioplayer.prepareTrackDialog(this.this$0);
        this.this$0.infoTitle = item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = item.location;
        Audioplayer.updateTrackView(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
