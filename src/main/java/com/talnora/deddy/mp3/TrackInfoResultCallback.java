package com.talnora.deddy.mp3;

/** Fills the player's track info from the fetched result, or leaves it
 *  empty when there is none, and shows the track info dialog. */
final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audioplayer_1585019325_d5e7531f25 player;
    final AudioItem item;

    TrackInfoResultCallback(Audioplayer_1585019325_d5e7531f25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);

        player.resetTrackInfo();
        
        player.trackTitle = item.title;
        // With no info, artist, album and art URL become empty strings rather than null.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackArtUrl = info.artUrl;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackArtUrl = "";
        }
        player.trackComment = "";
        player.trackUrl = item.url;
        player.updateTrackInfo();
        // Set only after the fields are filled and updateTrackInfo has run; prepareTrackInfo and
        // the dialog follow.
        player.trackInfoLoaded = true;
        player.prepareTrackInfo();
        player.showDialog(2);
    }
}
