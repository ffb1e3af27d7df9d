package com.talnora.deddy.mp3;

/** Simple runnable which clears any current track info and shows only
 * the item's own details. */
final class EmptyTrackInfoTask implements Runnable {
    final Audioplayer_1585019325_d5e7531f25 player;
    final AudioItem item;

    EmptyTrackInfoTask(Audioplayer_1585019325_d5e7531f25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019325_d5e7531f25.resetTrackInfo(player);
        // Here prepareTrackDialog runs before the fields are filled, whereas TrackInfoResultCallback
        // calls it after updateTrackView.
        Audioplayer_1585019325_d5e7531f25.prepareTrackDialog(player);
        // Only title and URL come from the item; every other field is empty.
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoAlbumArtUrl = "";
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1585019325_d5e7531f25.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
