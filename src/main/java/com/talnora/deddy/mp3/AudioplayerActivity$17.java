/*
 * Callback for a track-info request on one AudioItem. It closes the fetching dialog, resets and
 * refills the activity's info fields, then shows the track-info dialog. Title and location always
 * come from the item. Artist, album and genre come from the TrackInfo, or are empty strings when
 * it is null. The comment is always cleared.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity player1, AudioItem audioitem)
    {
        player = player1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(player);
        player.infoTitle = item.title;
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoLocation = item.file;
        // All info fields are set before the view is updated and before the dialog is prepared and
        // shown.
        AudioplayerActivity.updateTrackView(player);
        player.showingTrackInfo = true;
        AudioplayerActivity.prepareTrackDialog(player);
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
