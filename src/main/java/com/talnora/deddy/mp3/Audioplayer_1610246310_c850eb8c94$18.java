/*
 * Runnable that shows the track-info dialog for one audio item when only its title and file are
 * known. It removes the fetching dialog, resets and prepares the track dialog, blanks artist,
 * album, genre and comment, and refreshes the view.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1610246310_c850eb8c94$18 implements Runnable {
    final Audioplayer_1610246310_c850eb8c94 owner;
    final AudioItem audioItem;

    Audioplayer_1610246310_c850eb8c94$18(Audioplayer_1610246310_c850eb8c94 audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1610246310_c850eb8c94.resetTrackInfo(this.owner);
        Audioplayer_1610246310_c850eb8c94.prepareTrackDialog(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoLocation = this.audioItem.file;
        Audioplayer_1610246310_c850eb8c94.updateTrackView(this.owner);
        // showingTrackInfo is set after every info field is written and just before the dialog is
        // shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
