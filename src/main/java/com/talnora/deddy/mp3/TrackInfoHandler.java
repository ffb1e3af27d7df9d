package com.talnora.deddy.mp3;

final class TrackInfoHandler implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1585019332_32a1044473 player;

    TrackInfoHandler(final Audioplayer_1585019332_32a1044473 player,
                     final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_32a1044473.resetTrackInfo(player);
        player.infoTitle = this.item.title;
        // With no info, artist and album become empty strings and the title keeps the item's name,
        // so the dialog still opens with the item's name and path.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoTitle = info.title;
            player.infoAlbum = info.album;
        } else {
            player.infoArtist = "";
            player.infoTitle = this.item.title;
            player.infoAlbum = "";
        }
        // The comment is cleared in both cases.
        player.infoComment = "";
        player.infoLocation = this.item.file;
        Audioplayer_1585019332_32a1044473.updateTrackView(player);
        player.showingTrackInfo = true;
        Audioplayer_1585019332_32a1044473.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
