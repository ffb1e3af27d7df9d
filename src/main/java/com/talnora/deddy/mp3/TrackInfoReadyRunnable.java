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
        audioplayer.removeDialog(3);
        audioplayer.cleanupTrackInfo();
        // releasePlaylist runs before the fields are filled, unlike TrackInfoReadyCallback, which
        // releases after relaunchTrackInfo.
        audioplayer.releasePlaylist();
        audioplayer.trackTitle = item.title;
        // Same empty strings as TrackInfoReadyCallback uses when the info is null.
        audioplayer.trackAlbum = "";
        audioplayer.trackArtist = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackUrl = item.url;
        audioplayer.relaunchTrackInfo();  audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
