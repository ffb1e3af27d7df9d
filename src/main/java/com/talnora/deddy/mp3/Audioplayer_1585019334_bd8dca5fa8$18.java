/*
 * Shows the track-info dialog when no metadata is available. It removes the "fetching" dialog and
 * resets the old info. Title, artist, album and comment are left empty, with only the item's file
 * location and description filled in. Then the view is refreshed and the dialog shown.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_bd8dca5fa8$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1585019334_bd8dca5fa8 owner;

    Audioplayer_1585019334_bd8dca5fa8$18( Audioplayer_1585019334_bd8dca5fa8 outer,
                                 final AudioItem                       item )
    {
        owner = outer;
        this.item = item;
    } // Audioplayer_1585019334_bd8dca5fa8$18()

    @Override
    public final void run()
    {
        owner.removeDialog( Audioplayer.DIALOG_FETCHING_TRACK_INFO );
        Audioplayer_1585019334_bd8dca5fa8.resetTrackInfo( owner );
        Audioplayer_1585019334_bd8dca5fa8.prepareTrackDialog( owner );
        owner.infoLocation = item.file;
        owner.infoTrackTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audioplayer_1585019334_bd8dca5fa8.updateTrackView( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( Audioplayer.DIALOG_TRACK_INFO );
    } // run()
}
