/*
 * Failure path of a track-info lookup: closes the fetching dialog and shows a toast instead of the
 * info dialog.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1586875704_14ad619c2b$19 implements Runnable{
	
    final Audioplayer_1586875704_14ad619c2b this$0;

    Audioplayer_1586875704_14ad619c2b$19(Audioplayer_1586875704_14ad619c2b activity) {
        this$0 = activity;
    }
    
    @Override
	public final void run() {
        this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
