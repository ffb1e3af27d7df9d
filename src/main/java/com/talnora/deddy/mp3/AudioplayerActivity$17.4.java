/*
 * Fills the activity's track-info fields once info for one audio item arrives, then shows the
 * track-info dialog in place of the fetching dialog. A null result still shows the dialog, with
 * artist, album and genre left empty.
 */
package com.talnora.deddy.mp3;

/** Callback ini digunakan ketika tampilkan info lagu.
 *
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity,
            AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(player);
        player.trackTitle = item.title;
        if (trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        // The comment field is cleared whether or not info arrived.
        player.trackComment = "";
		player.trackDescription = item.description;
        AudioplayerActivity.updateTrackView(player);
        player.showingTrackInfo = true;
        AudioplayerActivity.prepareTrackDialog(player);
		player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
