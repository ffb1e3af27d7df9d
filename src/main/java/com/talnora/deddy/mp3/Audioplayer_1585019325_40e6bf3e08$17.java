/*
 * Callback that fills the player's track-info fields from a fetched result and swaps the fetching
 * dialog for the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_40e6bf3e08$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The reset runs before the assignments below so it cannot undo them.
        Audioplayer_1585019325_40e6bf3e08.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and genre, and the title
        // and file from the item.
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.file;
        Audioplayer_1585019325_40e6bf3e08.updateTrackView(outer);
        outer.showingTrackInfo = true;
        // The dialog is prepared only after every field and the showing flag are set.
        Audioplayer_1585019325_40e6bf3e08.prepareTrackDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1585019325_40e6bf3e08 outer;
    final AudioItem item;

    Audioplayer_1585019325_40e6bf3e08$17(Audioplayer_1585019325_40e6bf3e08 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
