/*
 * Dismisses the fetching dialog and shows the track-info dialog for one item with only its title
 * and file location; every fetched field is blanked. Unlike the fetched-info callback, it prepares
 * the dialog before setting the fields.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_6873509e95$18 implements Runnable {

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019332_6873509e95.resetTrackInfo(player);
        Audioplayer_1585019332_6873509e95.prepareTrackDialog(player);
        player.infoTitle = item.title;
        player.infoTrackTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1585019332_6873509e95.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    Audioplayer_1585019332_6873509e95$18(Audioplayer_1585019332_6873509e95 audio_player, AudioItem audioitem)
    {
        player = audio_player;
        item = audioitem;
    }

    final Audioplayer_1585019332_6873509e95 player;
    final AudioItem item;
}
