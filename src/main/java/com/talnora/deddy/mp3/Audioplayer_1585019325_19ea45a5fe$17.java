/*
 * Callback run when track info arrives: it closes the progress dialog, fills the outer activity's
 * info fields from the item and the fetched data, then refreshes the view and shows the track info
 * dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_19ea45a5fe$17 implements TrackInfoCallback {

    final Audioplayer_1585019325_19ea45a5fe          outer;
    final AudioItem                      audioItem;                         

    Audioplayer_1585019325_19ea45a5fe$17(final Audioplayer_1585019325_19ea45a5fe outer, final AudioItem audioItem) {
        this.outer      = outer;
        this.audioItem  = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        
        // Dialog 3: progress, dialog 2: track info
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

        // Reset first so no values from a previous track survive.
        Audioplayer_1585019325_19ea45a5fe.resetTrackInfo(outer);

        outer.infoTitle = audioItem.title;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            // A null result leaves artist, album and genre blank.
            outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
        }
        outer.infoComment = "";

        outer.infoLocation = audioItem.file;

        Audioplayer_1585019325_19ea45a5fe.updateTrackView(outer);
        outer.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set, just before the dialog is
        // shown.
        Audioplayer_1585019325_19ea45a5fe.prepareTrackDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
