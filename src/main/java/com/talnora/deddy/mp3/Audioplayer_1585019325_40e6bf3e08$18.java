/*
 * Runnable that opens the track-info dialog with only the item's title and file, leaving artist,
 * album, genre and comment empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_40e6bf3e08$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019325_40e6bf3e08.resetTrackInfo(outer);
        // Unlike the track-info callback, this prepares the dialog before the fields and the
        // showing flag are set.
        Audioplayer_1585019325_40e6bf3e08.prepareTrackDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.file;
        Audioplayer_1585019325_40e6bf3e08.updateTrackView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1585019325_40e6bf3e08 outer;
    final AudioItem item;

    Audioplayer_1585019325_40e6bf3e08$18(Audioplayer_1585019325_40e6bf3e08 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
