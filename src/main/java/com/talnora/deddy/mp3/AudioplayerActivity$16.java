/*
 * Listener for loading one AudioItem. A finished load goes to AudioplayerActivity.handleLoadResult
 * together with the player and item. A status callback keeps its message in statusMessage only for
 * the not-found and error codes.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16
    implements TrackLoader.AudioItemListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity player1, AudioItem audioitem)
    {
        player = player1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Passing the captured player and item lets the static handler tell which item this result
        // belongs to.
        AudioplayerActivity.handleLoadResult(player, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message as the activity's statusMessage; other codes are
        // ignored.
        if (i == TrackLoader.STATUS_NOT_FOUND || i == TrackLoader.STATUS_ERROR)
        {
            player.statusMessage = s;
            return;
        } else
        {
            return;
        }
    }
}
