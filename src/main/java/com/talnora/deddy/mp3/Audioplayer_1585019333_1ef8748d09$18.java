/*
 * Runnable that closes the fetching dialog and shows the track-info dialog for one AudioItem,
 * using only its title and file and leaving artist, album, year and comment empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_1ef8748d09$18 implements Runnable {
    final Audioplayer_1585019333_1ef8748d09 player;
    final AudioItem audioItem;

    Audioplayer_1585019333_1ef8748d09$18(Audioplayer_1585019333_1ef8748d09 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019333_1ef8748d09.resetTrackInfo(this.player);
        Audioplayer_1585019333_1ef8748d09.prepareTrackDialog(this.player);
        // No fetched data is used here, so the dialog shows only what the AudioItem itself holds.
        this.player.infoTitle = this.audioItem.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.audioItem.file;
        Audioplayer_1585019333_1ef8748d09.updateTrackView(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
