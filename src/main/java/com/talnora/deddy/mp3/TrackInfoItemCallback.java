/*
 * Fills the track-info fields of Audioplayer_1585019338_e1ca3c82ac for one AudioItem when track
 * info arrives, then shows the track-info dialog. Title and file come from the item; artist, album
 * and genre come from the TrackInfo, or are empty when it is null; the comment is always cleared.
 */
package com.talnora.deddy.mp3;

final class TrackInfoItemCallback implements TrackInfoCallback {

    private final Audioplayer_1585019338_e1ca3c82ac parent;
    private final AudioItem item;

    TrackInfoItemCallback(Audioplayer_1585019338_e1ca3c82ac parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        parent.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019338_e1ca3c82ac.resetTrackInfo(parent);

        parent.infoTitle = item.title;
        if (trackInfo != null) {
            parent.infoArtist = trackInfo.artist;
            parent.infoAlbum = trackInfo.album;
            parent.infoGenre = trackInfo.genre;
        } else {
            parent.infoArtist = "";
            parent.infoAlbum = "";
            parent.infoGenre = "";
        }
        parent.infoComment = "";
        parent.infoLocation = item.file;
        Audioplayer_1585019338_e1ca3c82ac.updateTrackView(parent);

        parent.showingTrackInfo = true;
        // Called after the fields and the view are set and showingTrackInfo is true, just before
        // the dialog is shown.
        Audioplayer_1585019338_e1ca3c82ac.prepareTrackDialog(parent);
        parent.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
