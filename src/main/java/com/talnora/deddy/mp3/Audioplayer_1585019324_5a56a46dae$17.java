/*
 * Fills the owner's track-info fields for one audio item when its info arrives, then replaces the
 * fetching dialog with the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_5a56a46dae$17 implements TrackInfoCallback {
    final Audioplayer_1585019324_5a56a46dae owner;
    final AudioItem item;
    
    Audioplayer_1585019324_5a56a46dae$17(Audioplayer_1585019324_5a56a46dae param1, AudioItem param2) {
        owner = param1;
        item = param2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019324_5a56a46dae.resetTrackInfo(owner);
        // Title and location always come from the item; only artist, album and genre depend on
        // trackInfo.
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.file;
        Audioplayer_1585019324_5a56a46dae.updateTrackView(owner);
        owner.showingTrackInfo = true;
        // prepareTrackDialog runs only after every field and the track view are updated, just
        // before showDialog.
        Audioplayer_1585019324_5a56a46dae.prepareTrackDialog(owner);
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
