/*
 * Passes a finished track load, together with the item captured at construction, to the activity's
 * static result handler. Status reports only store a message on the activity.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_74e0d0d80b$16
    implements TrackLoader.AudioItemListener
{

    Audioplayer_1585019326_74e0d0d80b$16(Audioplayer_1585019326_74e0d0d80b playaudio, AudioItem audioitem)
    {
        activity = playaudio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadedAudio)
    {
        Audioplayer_1585019326_74e0d0d80b.handleLoadResult(activity, item, loadedAudio);
    }

    @Override
    public final void onStatus(String s, int j)
    {
        // only these two error codes keep the message for later display
        if (j == TrackLoader.STATUS_NOT_FOUND || j == TrackLoader.STATUS_ERROR)
            activity.statusMessage = s;
    }

    final Audioplayer_1585019326_74e0d0d80b activity;
    final AudioItem item;
}
