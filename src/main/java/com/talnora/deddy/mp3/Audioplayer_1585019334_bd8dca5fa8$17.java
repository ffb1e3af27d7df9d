/*
 * Fills in the owner's track-info fields from a fetched TrackInfo and shows the track-info dialog.
 * The "fetching" dialog is removed first, and any old info is reset. A null TrackInfo leaves the
 * title, artist and album empty. The location and description always come from the AudioItem, and
 * the comment is always empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_bd8dca5fa8$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1585019334_bd8dca5fa8 owner;

    Audioplayer_1585019334_bd8dca5fa8$17( Audioplayer_1585019334_bd8dca5fa8 outer,
                                 final AudioItem                       item )
    {
        owner = outer;
        this.item = item;
    } // Audioplayer_1585019334_bd8dca5fa8$17()

    @Override
    public final void onTrackInfo( final TrackInfo track_info )
    {
        owner.removeDialog( Audioplayer.DIALOG_FETCHING_TRACK_INFO );
        Audioplayer_1585019334_bd8dca5fa8.resetTrackInfo( owner );
        owner.infoLocation = item.file;

        if( track_info != null )
        {
            owner.infoTrackTitle = track_info.title;
            owner.infoArtist = track_info.artist;
            owner.infoAlbum = track_info.album;
        } // if
        else
        {
            owner.infoTrackTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        } // else
        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audioplayer_1585019334_bd8dca5fa8.updateTrackView( owner );
        owner.showingTrackInfo = true;
        // The dialog is prepared only after the fields and view are updated and showingTrackInfo
        // is set, so it is built from the new values.
        Audioplayer_1585019334_bd8dca5fa8.prepareTrackDialog( owner );
        owner.showDialog( Audioplayer.DIALOG_TRACK_INFO );
    } // onTrackInfo()
}
