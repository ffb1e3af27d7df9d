/*
 * Callback for a finished track-info fetch: it closes the fetching dialog, resets and refills the
 * info fields from the item and the returned TrackInfo, refreshes the track view, then prepares
 * and shows the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_b556c9599b$17 implements TrackInfoCallback {
    final Audioplayer_1585019333_b556c9599b audioplayer;
    final AudioItem item;
    Audioplayer_1585019333_b556c9599b$17(Audioplayer_1585019333_b556c9599b audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019333_b556c9599b.resetTrackInfo(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1585019333_b556c9599b.updateTrackView(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1585019333_b556c9599b.prepareTrackDialog(audioplayer);
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
