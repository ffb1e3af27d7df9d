/*
 * Receives track metadata for one item and shows it in the track-info dialog in place of the
 * fetching dialog. Title and location come from the item. Artist, album and genre come from the
 * metadata, or are empty when it is null, and the comment is cleared.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_1f5aef8669$17 implements TrackInfoCallback {
    final Audioplayer_1585019334_1f5aef8669 audioplayer;
    final AudioItem item;

    Audioplayer_1585019334_1f5aef8669$17(Audioplayer_1585019334_1f5aef8669 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019334_1f5aef8669.resetTrackInfo(audioplayer);

        audioplayer.infoTitle = item.title;
        if (info != null) {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoGenre = info.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.file;
        // The view is updated and showingTrackInfo is set before the dialog is prepared and shown,
        // so the dialog is built from the new fields.
        Audioplayer_1585019334_1f5aef8669.updateTrackView(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1585019334_1f5aef8669.prepareTrackDialog(audioplayer);
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
