/*
 * Shows the track-info dialog without fetched metadata: it closes the fetching dialog, resets
 * state, fills only title and description from the item, blanks the other fields, refreshes the
 * view and shows the dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_b556c9599b$18 implements Runnable {
    final Audioplayer_1585019333_b556c9599b audioplayer;
    final AudioItem item;
    Audioplayer_1585019333_b556c9599b$18(Audioplayer_1585019333_b556c9599b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019333_b556c9599b.resetTrackInfo(audioplayer);
        Audioplayer_1585019333_b556c9599b.prepareTrackDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1585019333_b556c9599b.updateTrackView(audioplayer);
        // Marks the dialog as showing before showDialog is called, the same order the fetched-info
        // callback uses.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
