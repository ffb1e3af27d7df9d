/*
 * Task that shows the track-info dialog with only what the item itself holds: its title and
 * description, with artist, album, year and comment left empty.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity outer;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioplayerActivity.resetTrackInfo(outer);
        // Here the dialog is prepared before the fields are filled, unlike the callback that
        // receives fetched info.
        AudioplayerActivity.prepareTrackDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackView(outer);
        outer.trackInfoShown = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
}
