/*
 * Listener for one audio item: a finished load passes the item and its result to the activity's
 * getTrackInfo, and a not-found or error status stores its message as the activity's last error.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements AudioItemLoader.AudioItemListener
{
    final AudioplayerActivity outer;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult lr)
    {
        outer.getTrackInfo(item, lr);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other status code is ignored, so the previously stored error message is kept.
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
        {
            outer.lastErrorMessage = s;
        }
    }

    final AudioItem item;
}
