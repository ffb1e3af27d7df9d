/*
 * Fills an Audioplayer's track info fields for one AudioItem when track details arrive, then
 * replaces the fetching dialog with the track info dialog. Title and description come from the
 * item itself; artist, album and genre come from the received info, and the comment is blanked.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer outer;

    Audioplayer$17(Audioplayer paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        Audioplayer.resetTrackInfo(outer);
        outer.infoTitle = val$item.title;
        if (paramTrackInfo != null) {
            outer.infoArtist = paramTrackInfo.artist;
            outer.infoAlbum = paramTrackInfo.album;
            outer.infoGenre = paramTrackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer.updateTrackView(outer);
        outer.showingTrackInfo = true;
        Audioplayer.prepareTrackDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
