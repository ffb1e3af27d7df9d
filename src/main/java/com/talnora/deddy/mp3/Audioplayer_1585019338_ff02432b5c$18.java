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
        activity.removeDialog(3);
        activity.resetDisplayState();
        activity.prepareTrackDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackDisplay();
        activity.trackInfoChanged = true;
        activity.showDialog(2);
    }
}
