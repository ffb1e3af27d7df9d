/*
 * Listens for the outcome of loading a track for one captured audio item, handing the final result
 * to the player's static result handler and keeping only failure messages on the player.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_e4d4fbc603$16 implements TrackLoader.AudioItemListener {
    final Audioplayer_1585019332_e4d4fbc603 this$0;
    final AudioItem val$mSelectedItem;

    Audioplayer_1585019332_e4d4fbc603$16(Audioplayer_1585019332_e4d4fbc603 audioplayer_1585019332_e4d4fbc603, AudioItem audioitem)
    {
        this$0 = audioplayer_1585019332_e4d4fbc603;
        val$mSelectedItem = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The item captured at construction is passed along, so the result is matched to the item
        // that was selected when this listener was created.
        Audioplayer_1585019332_e4d4fbc603.handleLoadResult(this$0, val$mSelectedItem, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message as statusMessage; other status changes are
        // ignored.
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
        {
            this$0.statusMessage = s;
            return;
        } else
        {
            return;
        }
    }
}
