package com.talnora.deddy.mp3;

final class Audioplayer_1586875302_bcdab0870e$18 implements Runnable {
    final Audioplayer_1586875302_bcdab0870e player;
    final AudioItem item;

    Audioplayer_1586875302_bcdab0870e$18(
            Audioplayer_1586875302_bcdab0870e player,
            AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as a null track info result: only the title and path, with the
        // rest blank. Here prepareTrackDialog runs before the fields are set.
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1586875302_bcdab0870e.resetTrackInfo(player);
        Audioplayer_1586875302_bcdab0870e.prepareTrackDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1586875302_bcdab0870e.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
