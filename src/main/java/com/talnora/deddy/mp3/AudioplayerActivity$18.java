/*
 * Fallback that shows the track-info dialog for one AudioItem using only its title and file, with
 * artist, album, genre and comment left empty. It first closes the fetching dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity player1, AudioItem audioitem)
    {
        player = player1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(player);
        // In this path prepareTrackDialog is called before the info fields below are filled,
        // unlike the TrackInfo callback, which calls it after.
        AudioplayerActivity.prepareTrackDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.file;
        AudioplayerActivity.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
