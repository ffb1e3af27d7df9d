package com.talnora.deddy.mp3;

/**
 * Fills the selected-track fields for one item and opens dialog 2 once dialog 3 is closed.
 */
final class Audioplayer_1585019332_4dbf4743d8$17 implements TrackInfoCallback {
    final Audioplayer_1585019332_4dbf4743d8 owner;
    final AudioItem item;

    Audioplayer_1585019332_4dbf4743d8$17(Audioplayer_1585019332_4dbf4743d8 audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1585019332_4dbf4743d8.access$5300(this.owner);
        this.owner.selectedTitle = this.item.title;
        // Without track info, artist, album and year are cleared so values from a previously shown
        // track do not remain.
        if (trackInfo != null) {
            this.owner.selectedArtist = trackInfo.artist;
            this.owner.selectedAlbum = trackInfo.album;
            this.owner.selectedYear = trackInfo.year;
        } else {
            this.owner.selectedArtist = "";
            this.owner.selectedAlbum = "";
            this.owner.selectedYear = "";
        }
        this.owner.selectedComment = "";
        this.owner.selectedPath = this.item.path;
        Audioplayer_1585019332_4dbf4743d8.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1585019332_4dbf4743d8.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
