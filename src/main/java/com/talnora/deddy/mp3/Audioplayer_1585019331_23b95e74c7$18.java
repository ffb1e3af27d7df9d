/*
 * Runnable that shows the track info dialog using only what the audio item holds, its title and
 * file location, and leaves artist, album, genre and comment empty. Unlike the trackInfo callback,
 * it prepares the dialog before filling the fields and sets showingTrackInfo just before
 * showDialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019331_23b95e74c7$18 implements Runnable {

    final Audioplayer_1585019331_23b95e74c7 owner;
    final AudioItem item;
    
    Audioplayer_1585019331_23b95e74c7$18(
            final Audioplayer_1585019331_23b95e74c7 audioplayer,
            final AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer_1585019331_23b95e74c7.resetTrackInfo(owner);
        Audioplayer_1585019331_23b95e74c7.prepareTrackDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.file;
        Audioplayer_1585019331_23b95e74c7.updateTrackView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
