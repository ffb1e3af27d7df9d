/*
 * Shows the track-info dialog for one item without metadata. It removes the fetching dialog,
 * resets and prepares the track dialog, fills only the title and location from the item, and
 * leaves the other fields empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_1f5aef8669$18 implements Runnable {
    final Audioplayer_1585019334_1f5aef8669 audioplayer;
    final AudioItem item;

    Audioplayer_1585019334_1f5aef8669$18(Audioplayer_1585019334_1f5aef8669 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019334_1f5aef8669.resetTrackInfo(audioplayer);
        // Unlike the metadata callback, this prepares the dialog before the info fields are
        // assigned.
        Audioplayer_1585019334_1f5aef8669.prepareTrackDialog(audioplayer);

        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.file;
        Audioplayer_1585019334_1f5aef8669.updateTrackView(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
