package com.talnora.deddy.mp3;

/**
 * Shows the track info dialog for an audio item without any retrieved
 * track details.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1585019339_749a2274cb audioplayer;
    final AudioItem item;

    TrackInfoReadyRunnable(
            Audioplayer_1585019339_749a2274cb audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_749a2274cb.resetTrackInfo(audioplayer);
        // prepareTrackDialog runs before the fields are filled, unlike TrackInfoReadyCallback, which
        // releases after updateTrackView.
        Audioplayer_1585019339_749a2274cb.prepareTrackDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        // Same empty strings as TrackInfoReadyCallback uses when the info is null.
        audioplayer.infoAlbum = "";
        audioplayer.infoArtist = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.file;
        Audioplayer_1585019339_749a2274cb.updateTrackView(audioplayer);  audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
