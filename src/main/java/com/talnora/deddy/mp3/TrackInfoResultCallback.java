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
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

        Audioplayer_1585019325_d5e7531f25.resetTrackInfo(player);
        
        player.infoTitle = item.title;
        // With no info, artist, album and art URL become empty strings rather than null.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoAlbumArtUrl = info.albumArtUrl;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoAlbumArtUrl = "";
        }
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1585019325_d5e7531f25.updateTrackView(player);
        // Set only after the fields are filled and updateTrackView has run; prepareTrackDialog and
        // the dialog follow.
        player.showingTrackInfo = true;
        Audioplayer_1585019325_d5e7531f25.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
