/*
 * Callback that turns fetched track details into the track-info dialog. It closes the fetching
 * dialog, resets and refills the player's info fields from the captured item and the TrackInfo,
 * refreshes the track view, and then shows the info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$17 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer.resetTrackInfo(this.this$0);
        this.this$0.infoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = item.location;
        Audioplayer.updateTrackView(this.this$0);
        // infoReady is set before the dialog is prepared and shown, after every info field has
        // been filled.
        this.this$0.infoReady = true;
        Audioplayer.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
