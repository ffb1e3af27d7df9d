/*
 * Replaces the fetching dialog with the track info dialog, filling artist, album and year from the
 * fetched info and blanking them when none came back.
 */
package com.talnora.deddy.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1585019339_3e623fbd3a owner;

    TrackInfoLoadedCallback(Audioplayer_1585019339_3e623fbd3a owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        owner.resetTrackInfo();

        owner.infoTitle = item.title;
        // A null trackInfo gives empty strings, so no values from an earlier track stay in the
        // view.
        if (null != trackInfo) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;

        owner.updateTrackView();

        // The availability flag is set and the playback state cleared after the view is updated
        // and before the dialog is shown.
        owner.trackInfoAvailable = true;
        owner.clearPlaybackState();

        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
