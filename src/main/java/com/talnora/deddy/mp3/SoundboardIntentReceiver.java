/*
 * Receives broadcasts, but its empty onReceive ignores every delivered intent.
 */
package com.talnora.deddy.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
    }

}
