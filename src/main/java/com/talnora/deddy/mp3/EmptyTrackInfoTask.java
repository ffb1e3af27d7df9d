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
        player.removeDialog(3);
        player.resetTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled, whereas TrackInfoResultCallback
        // calls it after updateTrackInfo.
        player.prepareTrackInfo();
        // Only title and URL come from the item; every other field is empty.
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackArtUrl = "";
        player.trackComment = "";
        player.trackUrl = item.url;
        player.updateTrackInfo();
        player.trackInfoLoaded = true;
        player.showDialog(2);
    }
}
