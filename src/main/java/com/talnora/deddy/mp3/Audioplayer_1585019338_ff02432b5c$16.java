/*
 * TrackLoader listener for one AudioItem: a finished load is handed with the activity and item to
 * handleLoadResult, and status codes -1 and -3 store the message in statusMessage, while other
 * codes are ignored.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_ff02432b5c$16
    implements TrackLoader.AudioItemListener
{

    final Audioplayer_1585019338_ff02432b5c activity;
    final AudioItem item;

    Audioplayer_1585019338_ff02432b5c$16(Audioplayer_1585019338_ff02432b5c audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1585019338_ff02432b5c.handleLoadResult(activity, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            activity.statusMessage = s;
            return;
        }
    }
}
