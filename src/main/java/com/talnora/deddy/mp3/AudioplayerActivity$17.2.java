/*
 * Callback that fills the activity's track-info fields once info for one item arrives, then shows
 * the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
    final AudioplayerActivity outer;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // Fields are cleared first, so no value from an earlier track survives a partial update.
        AudioplayerActivity.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null info still shows the dialog, with title and description from the item and the
        // other fields empty.
        if (ti != null)
        {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoYear = ti.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackView(outer);
        // The flag and dialog preparation come before showDialog, so the dialog opens with the new
        // values.
        outer.trackInfoShown = true;
        AudioplayerActivity.prepareTrackDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
