/*
 * Clears the fetching dialog and fills the player's track-info fields for one item from fetched
 * info, then shows the info dialog. When the info is null, the track title, artist and album are
 * blank. The item's title and file are used in either case, and the comment is always cleared.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_6873509e95$17 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_6873509e95.resetTrackInfo(player);
        player.infoTitle = item.title;
        if (trackinfo != null)
        {
            player.infoTrackTitle = trackinfo.title;
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
        } else
        {
            player.infoTrackTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1585019332_6873509e95.updateTrackView(player);
        player.showingTrackInfo = true;
        Audioplayer_1585019332_6873509e95.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1585019332_6873509e95$17(Audioplayer_1585019332_6873509e95 audio_player, AudioItem audioitem)
    {
        player = audio_player;
        item = audioitem;
    }

    final Audioplayer_1585019332_6873509e95 player;
    final AudioItem item;
}
