/*
 * Closes the fetching dialog and shows a toast saying the track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

  final class Audioplayer_1585019326_0367e1ee24$19 implements Runnable  
  {
    @Override
    public final void run()
    {
      this.player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
      // A duration argument of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audioplayer_1585019326_0367e1ee24 player;
    
    Audioplayer_1585019326_0367e1ee24$19(Audioplayer_1585019326_0367e1ee24 audioPlayer)
    {
      this.player = audioPlayer;
    }
  }
