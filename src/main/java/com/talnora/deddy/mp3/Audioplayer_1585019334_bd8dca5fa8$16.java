/*
 * Passes track-load results on to the owning player through its static handleLoadResult. Only
 * NOT_FOUND and ERROR status reports are kept.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_bd8dca5fa8$16 implements TrackLoader.AudioItemListener
{
    final AudioItem item;
    final Audioplayer_1585019334_bd8dca5fa8 owner;

    Audioplayer_1585019334_bd8dca5fa8$16( Audioplayer_1585019334_bd8dca5fa8 outer,
                             final AudioItem                       item )
    {
        owner = outer;
        this.item = item;
    } // Audioplayer_1585019334_bd8dca5fa8$16()

    @Override
    public final void onLoaded( final LoadResult result )
    {
        Audioplayer_1585019334_bd8dca5fa8.handleLoadResult( owner, item, result );
    } // onLoaded();

    @Override
    public final void onStatus( String operation,
                                  int    result )
    {
        // Other status codes are ignored; for these two, the operation string becomes the owner's
        // statusMessage.
        if( ( result == TrackLoader.STATUS_NOT_FOUND ) || ( result == TrackLoader.STATUS_ERROR ) )
        {
            owner.statusMessage = operation;
        } // if
    } // onStatus()
}
