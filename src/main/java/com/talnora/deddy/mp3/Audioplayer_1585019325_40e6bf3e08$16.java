/*
 * Listener that ties one audio item to the player: a finished load is handed, with that item, to
 * the player's static result handler, and a not-found or error status saves its message on the
 * player.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_40e6bf3e08$16 implements TrackLoader.AudioItemListener
{

    @Override
    public final void onLoaded(LoadResult result)
    {
        // The item kept by the constructor goes with the result, so the handler knows which entry
        // finished.
        Audioplayer_1585019325_40e6bf3e08.handleLoadResult(outer, item, result);
    }

    @Override
    public final void onStatus(String msg, int statusCode)
    {
        // Only status codes -3 and -1 store the message. Any other failure leaves statusMessage
        // unchanged.
        if (statusCode == TrackLoader.STATUS_NOT_FOUND || statusCode == TrackLoader.STATUS_ERROR)
            outer.statusMessage = msg;
    }

    final Audioplayer_1585019325_40e6bf3e08 outer;
    final AudioItem item;

    Audioplayer_1585019325_40e6bf3e08$16(Audioplayer_1585019325_40e6bf3e08 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
