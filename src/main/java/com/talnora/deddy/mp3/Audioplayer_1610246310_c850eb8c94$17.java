package com.talnora.deddy.mp3;

final class Audioplayer_1610246310_c850eb8c94$17 implements TrackInfoCallback {
    final Audioplayer_1610246310_c850eb8c94 owner;
    final AudioItem audioItem;

    Audioplayer_1610246310_c850eb8c94$17(Audioplayer_1610246310_c850eb8c94 audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    /**
     * Uses empty strings when trackInfo is null, so no earlier track's artist, album or genre
     * remains. showingTrackInfo is set only after all fields are written, just before dialog 2
     * appears.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1610246310_c850eb8c94.resetTrackInfo(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.audioItem.file;
        Audioplayer_1610246310_c850eb8c94.updateTrackView(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1610246310_c850eb8c94.prepareTrackDialog(this.owner);
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
