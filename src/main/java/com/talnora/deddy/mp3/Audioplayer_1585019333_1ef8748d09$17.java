/*
 * Fills the player's track-info fields for one AudioItem once track info arrives, then refreshes
 * the track view and shows the track-info dialog in place of the fetching dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_1ef8748d09$17 implements TrackInfoCallback {
    final Audioplayer_1585019333_1ef8748d09 player;
    final AudioItem audioItem;

    Audioplayer_1585019333_1ef8748d09$17(Audioplayer_1585019333_1ef8748d09 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019333_1ef8748d09.resetTrackInfo(this.player);
        player.infoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // location always come from the AudioItem.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoLocation = this.audioItem.file;
        Audioplayer_1585019333_1ef8748d09.updateTrackView(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1585019333_1ef8748d09.prepareTrackDialog(this.player);
        this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
