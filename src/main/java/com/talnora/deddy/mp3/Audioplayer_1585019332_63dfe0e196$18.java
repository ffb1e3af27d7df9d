/*
 * Shows the track-info dialog with only the item's title and file. It removes the fetching dialog,
 * resets and prepares the dialog, and sets the other info fields to empty strings before it
 * refreshes the view and shows the dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_63dfe0e196$18 implements Runnable {

    final Audioplayer_1585019332_63dfe0e196 this$0;
    final AudioItem val$item;

    Audioplayer_1585019332_63dfe0e196$18(Audioplayer_1585019332_63dfe0e196 outer, AudioItem item) {
        super();
        this$0 = outer;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_63dfe0e196.resetTrackInfo(this$0);
        Audioplayer_1585019332_63dfe0e196.prepareTrackDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoTrackTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$item.file;
        Audioplayer_1585019332_63dfe0e196.updateTrackView(this$0);
        // showingTrackInfo is set before dialog 2 is shown, as on the track-info path.
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
