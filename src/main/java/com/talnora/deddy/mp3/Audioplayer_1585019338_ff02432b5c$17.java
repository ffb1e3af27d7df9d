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
        activity.removeDialog(3);
        activity.resetDisplayState();
        activity.trackTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is always cleared and is never taken from trackinfo.
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackDisplay();
        activity.trackInfoChanged = true;
        activity.prepareTrackDialog();
        activity.showDialog(2);
    }
}
