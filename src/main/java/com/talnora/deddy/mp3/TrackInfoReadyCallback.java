/*
 * Takes retrieved track info for one audio item and shows it in the player's track info dialog. It
 * closes the fetching dialog, resets the player's info fields, fills them from the item and the
 * info, refreshes the track view and then opens the dialog.
 */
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
             audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
             // The reset runs before the assignments below, so the values set here are the ones
             // that stay.
             Audioplayer_1585019339_749a2274cb.resetTrackInfo(audioplayer);
             audioplayer.infoTitle = item.title;
             // A null info still shows the dialog, with empty album, artist and genre; the comment
             // is always left empty.
             if(info != null) {
                audioplayer.infoAlbum = info.album;
                audioplayer.infoArtist = info.artist;
                audioplayer.infoGenre = info.genre;
                }
             else {
                audioplayer.infoAlbum = "";
                audioplayer.infoArtist = "";
                audioplayer.infoGenre = "";
                } audioplayer.infoComment = "";
             audioplayer.infoLocation = item.file;
             // prepareTrackDialog runs after updateTrackView here. showDialog(Audioplayer.DIALOG_TRACK_INFO) comes last, so
             // every field is set before the dialog is shown.
             Audioplayer_1585019339_749a2274cb.updateTrackView(audioplayer);  audioplayer.showingTrackInfo = true;  Audioplayer_1585019339_749a2274cb.prepareTrackDialog(audioplayer);  audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
         }
}
