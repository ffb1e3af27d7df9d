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
        // prepareTrackDialog runs before the fields are set.
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_32a1044473.resetTrackInfo(player);
        Audioplayer_1585019332_32a1044473.prepareTrackDialog(player);
        player.infoTitle = this.item.title;
        player.infoArtist = "";
        player.infoTrackTitle = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoLocation = this.item.file;
        Audioplayer_1585019332_32a1044473.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(0x2);
    }
}
