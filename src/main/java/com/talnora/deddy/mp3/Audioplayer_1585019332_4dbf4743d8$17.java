/*
 * Fills the owner's track-info fields from a fetched TrackInfo, or with blanks when none came
 * back, then replaces the fetching dialog with the track info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_4dbf4743d8$17 implements TrackInfoCallback {
    final Audioplayer_1585019332_4dbf4743d8 owner;
    final AudioItem item;

    Audioplayer_1585019332_4dbf4743d8$17(Audioplayer_1585019332_4dbf4743d8 audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fetching dialog is removed first, whatever the fetch returned.
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Old values are cleared before the new ones are written, so nothing from a previous track
        // stays on view.
        Audioplayer_1585019332_4dbf4743d8.resetTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result still shows the dialog, with the title and file taken from the item and
        // blank artist, album and year.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.file;
        Audioplayer_1585019332_4dbf4743d8.updateTrackView(this.owner);
        this.owner.showingTrackInfo = true;
        // The dialog is prepared after the fields and the flag are set, just before it is shown.
        Audioplayer_1585019332_4dbf4743d8.prepareTrackDialog(this.owner);
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
