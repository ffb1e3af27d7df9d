/*
 * Shows the track-info dialog for one audio item without fetched details. It closes the fetching
 * dialog, resets the fields and fills only the title and description, leaving artist, album, genre
 * and comment empty.
 */
package com.talnora.deddy.mp3;

/** Menampilkan dialog info lagu tanpa data info tambahan. */
final class AudioplayerActivity$18
implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity,
                                         AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(player);
        // Unlike the info callback, this path prepares the dialog before the fields are filled.
        AudioplayerActivity.prepareTrackDialog(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioplayerActivity.updateTrackView(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
