/*
 * Closes the "fetching track info" dialog and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019334_bd8dca5fa8$19 implements Runnable
{


    Audioplayer_1585019334_bd8dca5fa8$19( Audioplayer_1585019334_bd8dca5fa8 outer )
    {
        owner = outer;
    } // Audioplayer_1585019334_bd8dca5fa8$19()

    @Override
    public final void run()
    {
        owner.removeDialog( Audioplayer.DIALOG_FETCHING_TRACK_INFO );
        Toast.makeText( owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG ).show();
    } // run()
    final Audioplayer_1585019334_bd8dca5fa8 owner;
}
