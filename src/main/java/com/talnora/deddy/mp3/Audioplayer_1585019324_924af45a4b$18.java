/*
 * Shows the track-info dialog for an AudioItem without fetched tags. Title and location come from
 * the item, while artist, album, genre and comment are set to empty strings before the view is
 * refreshed and the dialog is shown.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_924af45a4b$18 implements Runnable {
    final Audioplayer_1585019324_924af45a4b this$0;
    final AudioItem val$item;

    Audioplayer_1585019324_924af45a4b$18(Audioplayer_1585019324_924af45a4b audioplayer_1585019324_924af45a4b, AudioItem audioitem) {
        super();
        this$0 = audioplayer_1585019324_924af45a4b;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_924af45a4b.resetTrackInfo(this$0);
        Audioplayer_1585019324_924af45a4b.prepareTrackDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019324_924af45a4b.updateTrackView(this$0);
        // Marks the dialog as showing before showDialog is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
