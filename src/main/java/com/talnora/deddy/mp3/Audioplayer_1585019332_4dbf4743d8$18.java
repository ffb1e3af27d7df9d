/*
 * Fallback that shows the track info dialog using only the item's title and file, with every other
 * field blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_4dbf4743d8$18 implements Runnable {
    final Audioplayer_1585019332_4dbf4743d8 owner;
    final AudioItem item;

    Audioplayer_1585019332_4dbf4743d8$18(Audioplayer_1585019332_4dbf4743d8 audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_4dbf4743d8.resetTrackInfo(this.owner);
        // Unlike the onTrackInfo path, this one prepares the dialog before the fields are filled
        // in.
        Audioplayer_1585019332_4dbf4743d8.prepareTrackDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.file;
        Audioplayer_1585019332_4dbf4743d8.updateTrackView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
