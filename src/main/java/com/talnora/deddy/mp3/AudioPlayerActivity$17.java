/*
 * Receives tag data for an audio item and shows it. It closes the fetching dialog, resets the
 * activity's track info, fills the info fields from the tags or blanks them, refreshes the track
 * view, and opens the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class AudioPlayerActivity$17
    implements TrackInfoCallback
{

    AudioPlayerActivity$17(AudioPlayerActivity outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioPlayerActivity.resetTrackInfo(outer);
        outer.infoLocation = item.file;
        // A null trackInfo still opens the dialog, with empty title, artist and album. Location
        // and duration come from the item in both cases.
        if(null != trackInfo)
        {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        // The comment field is always blanked, because TrackInfo's comment is not read here.
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        // The view is refreshed from the fields just set, before the dialog is prepared and shown.
        AudioPlayerActivity.updateTrackView(outer);
        // showingTrackInfo is set before prepareTrackDialog and showDialog(Audioplayer.DIALOG_TRACK_INFO) run.
        outer.showingTrackInfo = true;
        AudioPlayerActivity.prepareTrackDialog(outer);
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
