/*
 * Listener for loading one AudioItem: it keeps the latest not-found or error message on the
 * activity and passes the final result, with its item, to the activity's static load-result
 * handler.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1586875704_14ad619c2b$16 implements TrackLoader.AudioItemListener
{
    final Audioplayer_1586875704_14ad619c2b this$0;
    final AudioItem item;

    Audioplayer_1586875704_14ad619c2b$16( Audioplayer_1586875704_14ad619c2b activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onStatus( String message, int code)
    {
        // Remember the message for error codes -3 and -1
        if( code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR )
        {
            this$0.statusMessage = message;
        }
    }

    @Override
    public final void onLoaded( LoadResult result )
    {
        Audioplayer_1586875704_14ad619c2b.handleLoadResult( this$0, item, result );
    }
}
