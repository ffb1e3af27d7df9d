/*
 * Shows the track info dialog for one audio item without any lookup result. Only the item's
 * location and title are filled, and artist, album and comment are left empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_482e4b9e31$18 implements Runnable {
    final Audioplayer_1585019339_482e4b9e31 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1585019339_482e4b9e31$18(Audioplayer_1585019339_482e4b9e31 audioplayer_1585019339_482e4b9e31, AudioItem audioitem) {
        this$0 = audioplayer_1585019339_482e4b9e31;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_482e4b9e31.resetTrackInfo(this$0);
        // Unlike the metadata callback, the dialog is prepared here before the fields are filled.
        Audioplayer_1585019339_482e4b9e31.prepareTrackDialog(this$0);
        this$0.infoLocation = val$audioItem.file;
        // Clearing the title is overridden four lines below, so the title shown is always the
        // item's own.
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoTitle = val$audioItem.title;
        Audioplayer_1585019339_482e4b9e31.updateTrackView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
