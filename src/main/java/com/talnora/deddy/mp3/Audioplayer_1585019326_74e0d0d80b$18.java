package com.talnora.deddy.mp3;

/**
 * Fallback with no track info: title and path come from the item and the other fields are empty.
 * showingTrackInfo is set before the dialog is shown.
 */
final class Audioplayer_1585019326_74e0d0d80b$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019326_74e0d0d80b.resetTrackInfo(activity);
        Audioplayer_1585019326_74e0d0d80b.prepareTrackDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.file;
        Audioplayer_1585019326_74e0d0d80b.updateTrackView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1585019326_74e0d0d80b activity;
    final AudioItem item;

    Audioplayer_1585019326_74e0d0d80b$18(Audioplayer_1585019326_74e0d0d80b audioplayer_1585019326_74e0d0d80b, AudioItem audioitem)
    {
        activity = audioplayer_1585019326_74e0d0d80b;
        item = audioitem;
    }
}
