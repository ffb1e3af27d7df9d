/*
 * Fallback that closes the fetching dialog and opens the track-info dialog for one item. It uses
 * only the item's title and file and leaves every other info field empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_a22c314e25$18 implements Runnable {
    final Audioplayer_1585019324_a22c314e25 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_a22c314e25.resetTrackInfo(this$0);
        Audioplayer_1585019324_a22c314e25.prepareTrackDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019324_a22c314e25.updateTrackView(this$0);
        // The flag is set before showDialog, the same order used when fetched info is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1585019324_a22c314e25$18(Audioplayer_1585019324_a22c314e25 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
