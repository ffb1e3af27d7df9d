/*
 * Fills and shows the track-info dialog for one item once its info arrives. It closes the fetching
 * dialog, resets the info fields, then sets them from the item and the returned info. It refreshes
 * the track view, marks the info ready and prepares and shows the dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer$17
   implements TrackInfoCallback
{
   final Audioplayer final$0;
   final AudioItem val$item;

   Audioplayer$17(
         Audioplayer audioplayer, AudioItem audioitem)
   {
      final$0 = audioplayer;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      final$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      Audioplayer.resetTrackInfo(final$0);
      final$0.infoTitle = val$item.title;
      // A null result still opens the dialog, with artist, album and genre set to empty strings.
      if (trackinfo != null) {
         final$0.infoArtist = trackinfo.artist;
         final$0.infoAlbum = trackinfo.album;
         final$0.infoGenre = trackinfo.genre;
      }
      else
      {
         final$0.infoArtist = "";
         final$0.infoAlbum = "";
         final$0.infoGenre = "";
      }
      final$0.infoExtra = "";
      final$0.infoLocation = val$item.location;
      Audioplayer.updateTrackView(final$0);
      final$0.trackInfoReady = true;
      Audioplayer.prepareTrackDialog(final$0);
      final$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
   }
}
