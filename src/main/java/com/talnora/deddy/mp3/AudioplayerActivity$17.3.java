/*
 * Callback that fills the activity's track fields from fetched tag info and then opens the track
 * info dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity owner;

    final AudioItem item ;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        owner = audioplayerActivity;
        item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(0x3);
        AudioplayerActivity.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null info still opens the dialog, but with artist, album and genre blanked, so no
        // values from an earlier track remain; title and description come from the item either
        // way.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        AudioplayerActivity.updateTrackView(owner);
        owner.showTrackInfo = true;
        // Every field and showTrackInfo are set before prepareTrackDialog and showDialog run. The
        // runnable variant calls prepareTrackDialog before setting them.
        AudioplayerActivity.prepareTrackDialog(owner);
        owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

}
