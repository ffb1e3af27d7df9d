/*
 * Shows the track-info dialog for an item when no tag data is used. It closes the fetching dialog,
 * resets the info, keeps only the item's file and duration with every text field blank, then opens
 * the dialog.
 */
package com.talnora.deddy.mp3;

final class AudioPlayerActivity$18
    implements Runnable
{

    AudioPlayerActivity$18(AudioPlayerActivity outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        AudioPlayerActivity.resetTrackInfo(outer);
        // Here prepareTrackDialog runs before the fields are filled, unlike in the tag callback.
        AudioPlayerActivity.prepareTrackDialog(outer);
        outer.infoLocation = item.file;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDuration = item.duration;
        // The view reflects the blanked fields before showingTrackInfo is set and the dialog is
        // opened.
        AudioPlayerActivity.updateTrackView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final AudioPlayerActivity outer;
    final AudioItem item;
}
