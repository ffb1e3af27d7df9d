/*
 * Closes the track-info fetching dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer$19
   implements Runnable
{
   final Audioplayer final$0;

   Audioplayer$19(
      Audioplayer audioplayer)
   {
      final$0 = audioplayer;
   }

   @Override
   public final void run()
   {
      final$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      Toast.makeText(final$0, R.string.unable_to_get_track_info, 1).show();
   }
}
