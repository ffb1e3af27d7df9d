/*
 * Handles a failed track info fetch by closing the fetching dialog and showing a long toast that
 * says the info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable { 
    final AudioPlayer player;
    
	AudioPlayer$19(AudioPlayer activityHandler)
	{
		player = activityHandler;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);		    		
    	Toast mesg = Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	mesg.show();		
	}
}
