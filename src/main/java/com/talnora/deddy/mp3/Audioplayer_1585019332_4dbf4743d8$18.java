package com.talnora.deddy.mp3;

/**
 * Shows dialog 2 for an item with only its title and path known. The other fields are cleared so
 * nothing from a previous track is shown.
 */
final class Audioplayer_1585019332_4dbf4743d8$18 implements Runnable {
    final Audioplayer_1585019332_4dbf4743d8 owner;
    final AudioItem item;

    Audioplayer_1585019332_4dbf4743d8$18(Audioplayer_1585019332_4dbf4743d8 audioplayer, AudioItem item) {
        this.owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1585019332_4dbf4743d8.access$5300(this.owner);
        Audioplayer_1585019332_4dbf4743d8.access$5500(this.owner);
        this.owner.selectedTitle = this.item.title;
        this.owner.selectedArtist = "";
        this.owner.selectedAlbum = "";
        this.owner.selectedYear = "";
        this.owner.selectedComment = "";
        this.owner.selectedPath = this.item.path;
        Audioplayer_1585019332_4dbf4743d8.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
