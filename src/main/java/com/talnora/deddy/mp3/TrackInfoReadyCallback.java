package com.talnora.deddy.mp3;

/**
 * Receives the retrieved track info and shows the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1585019339_749a2274cb audioplayer;
    final AudioItem item;

    TrackInfoReadyCallback(
            Audioplayer_1585019339_749a2274cb audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

             @Override
 public final void onTrackInfo(TrackInfo info) {
             // Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
             audioplayer.removeDialog(3);
             audioplayer.cleanupTrackInfo();
             audioplayer.trackTitle = item.title;
             // When info is null, album, artist and genre become empty strings rather than null.
             if(info != null) {
                audioplayer.trackAlbum = info.album;
                audioplayer.trackArtist = info.artist;
                audioplayer.trackGenre = info.genre;
                }
             else {
                audioplayer.trackAlbum = "";
                audioplayer.trackArtist = "";
                audioplayer.trackGenre = "";
                } audioplayer.trackComment = "";
             audioplayer.trackUrl = item.url;
             // releasePlaylist runs after relaunchTrackInfo here. showDialog(2) comes last, so
             // every field is set before the dialog is shown.
             audioplayer.relaunchTrackInfo();  audioplayer.showingTrackInfo = true;  audioplayer.releasePlaylist();  audioplayer.showDialog(2);
         }
}
