/*
 * Handles fetched track info: it closes the progress dialog, fills the activity's info fields from
 * the item and the result, refreshes the track view, then opens the track info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_74e0d0d80b$17
    implements TrackInfoCallback
{

    Audioplayer_1585019326_74e0d0d80b$17(Audioplayer_1585019326_74e0d0d80b playaudio, AudioItem audioitem)
    {
        activity = playaudio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t)
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019326_74e0d0d80b.resetTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        // Title and location always come from the item.
        if (t != null)
        {
            activity.infoArtist = t.artist;
            activity.infoAlbum = t.album;
            activity.infoGenre = t.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.file;
        Audioplayer_1585019326_74e0d0d80b.updateTrackView(activity);
        // The fields and showingTrackInfo are set before showDialog, so the dialog sees complete
        // data.
        activity.showingTrackInfo = true;
        Audioplayer_1585019326_74e0d0d80b.prepareTrackDialog(activity);
        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1585019326_74e0d0d80b activity;
    final AudioItem item;
}
