package com.talnora.deddy.mp3;

final class Audioplayer_1585019339_7b4b0bfa09$17 implements TrackInfoCallback {
    final Audioplayer_1585019339_7b4b0bfa09 audioPlayer;
    final AudioItem item;

    Audioplayer_1585019339_7b4b0bfa09$17(Audioplayer_1585019339_7b4b0bfa09 audioPlayer,
            AudioItem item) {
        super();

        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audioPlayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019339_7b4b0bfa09.resetTrackInfo(audioPlayer);

        audioPlayer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year so that values from a previous track are
        // not shown. The comment is always blank, and prepareTrackDialog runs after the fields are set.
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoYear = trackInfo.year;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoYear = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = item.file;
        Audioplayer_1585019339_7b4b0bfa09.updateTrackView(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1585019339_7b4b0bfa09.prepareTrackDialog(audioPlayer);

        audioPlayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
