/*
 * Shows the track info dialog for one item when no tag data is available. It removes the fetching
 * dialog and clears the old info. It then fills only the title and file location, leaving artist,
 * album, year and comment blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_7b4b0bfa09$18 implements Runnable {
    final Audioplayer_1585019339_7b4b0bfa09 audioPlayer;
    final AudioItem item;

    Audioplayer_1585019339_7b4b0bfa09$18(Audioplayer_1585019339_7b4b0bfa09 audioPlayer,
            AudioItem item) {
        super();

        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_7b4b0bfa09.resetTrackInfo(audioPlayer);
        // Here the dialog is prepared before the fields are filled, and the view is updated from
        // the blank values afterwards.
        Audioplayer_1585019339_7b4b0bfa09.prepareTrackDialog(audioPlayer);

        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoYear = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = item.file;
        Audioplayer_1585019339_7b4b0bfa09.updateTrackView(audioPlayer);
        audioPlayer.showingTrackInfo = true;

        audioPlayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
