/*
 * Opens the track info dialog for one AudioItem without fetched details: the fetching dialog is
 * removed, fields are reset, title and description come from the item, and the rest are blanked.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer outer;

    Audioplayer$18(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer.resetTrackInfo(outer);
        // Here prepareTrackDialog runs before the fields below are filled in.
        Audioplayer.prepareTrackDialog(outer);
        outer.infoTitle = val$item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer.updateTrackView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
