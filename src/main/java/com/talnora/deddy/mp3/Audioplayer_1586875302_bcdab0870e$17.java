/*
 * Handles a track-info result: it closes the fetching dialog and clears the player's info fields.
 * It then fills them from the item and the result, refreshes the track view and opens the
 * track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1586875302_bcdab0870e$17 implements TrackInfoCallback {
    final Audioplayer_1586875302_bcdab0870e player;
    final AudioItem item;

    Audioplayer_1586875302_bcdab0870e$17(
            Audioplayer_1586875302_bcdab0870e player,
            AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1586875302_bcdab0870e.resetTrackInfo(player);
        player.infoTitle = item.title;
        // A null result still opens the dialog, with only the title and file path filled and
        // artist, album and genre blank.
        if (result != null) {
            player.infoArtist = result.artist;
            player.infoAlbum = result.album;
            player.infoGenre = result.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The comment field is left blank for every result.
        player.infoComment = "";
        player.infoLocation = item.file;
        Audioplayer_1586875302_bcdab0870e.updateTrackView(player);
        // showingTrackInfo is set before prepareTrackDialog runs and before the dialog is shown.
        player.showingTrackInfo = true;
        Audioplayer_1586875302_bcdab0870e.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
