package com.talnora.deddy.mp3;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1585019332_32a1044473 player;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_1585019332_32a1044473 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same fields and dialogs as TrackInfoHandler with null info, except that
        // clearContentDetails runs before the fields are set.
        player.removeDialog(3);
        player.showContentFrame();
        player.clearContentDetails();
        player.infoName = this.item.name;
        player.infoArtist = "";
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoPath = this.item.path;
        player.splitName();
        player.showingInfo = true;
        player.showDialog(0x2);
    }
}
