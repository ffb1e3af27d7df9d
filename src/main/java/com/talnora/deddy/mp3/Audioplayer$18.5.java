/*
 * Shows the track info dialog for one item using only its title and file name, with every other
 * info field left blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The reset runs before the fields are assigned, so it cannot clear them.
        Audioplayer.resetTrackInfo(this$0);
        Audioplayer.prepareTrackDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFileName = val$item.fileName;
        Audioplayer.updateTrackView(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
