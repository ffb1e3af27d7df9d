/*
 * Runnable that opens the track-info dialog for an AudioItem without fetched metadata: it fills
 * only the title and file location from the item and blanks the other fields.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_ff02432b5c$18
    implements Runnable
{

    final Audioplayer_1585019338_ff02432b5c activity;
    final AudioItem item;

    Audioplayer_1585019338_ff02432b5c$18(Audioplayer_1585019338_ff02432b5c audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019338_ff02432b5c.resetTrackInfo(activity);
        // Here prepareTrackDialog runs before the info fields are filled, whereas the TrackInfo
        // callback fills the fields and updates the track view first.
        Audioplayer_1585019338_ff02432b5c.prepareTrackDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoLocation = item.file;
        Audioplayer_1585019338_ff02432b5c.updateTrackView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
