/*
 * Track-info callback for one AudioItem: it removes the fetching dialog, clears earlier info,
 * fills the activity's info fields from the item and the TrackInfo, refreshes the track view, then
 * prepares and shows the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_ff02432b5c$17
    implements TrackInfoCallback
{

    final Audioplayer_1585019338_ff02432b5c activity;
    final AudioItem item;

    Audioplayer_1585019338_ff02432b5c$17(Audioplayer_1585019338_ff02432b5c audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019338_ff02432b5c.resetTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank and only the
        // title and file taken from the item.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.file;
        Audioplayer_1585019338_ff02432b5c.updateTrackView(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1585019338_ff02432b5c.prepareTrackDialog(activity);
        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
