/*
 * Forwards loader callbacks for one item to the outer player; status text reaches the player's
 * statusMessage only for message ids -3 and -1, and any other id is ignored.
 */
package com.talnora.deddy.mp3;

/**
 * Listener bound to one AudioItem; a finished load is handed to handleLoadResult with that item.
 */
final class Audioplayer_1585019324_61a3ce1ded$16 implements TrackLoader.AudioItemListener {
	
	final Audioplayer_1585019324_61a3ce1ded outer;
	
	final AudioItem item;
	
	Audioplayer_1585019324_61a3ce1ded$16(Audioplayer_1585019324_61a3ce1ded paramAudioplayer, AudioItem item) {
		outer = paramAudioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1585019324_61a3ce1ded.handleLoadResult(outer, item, loadResult);					
	}

	@Override
	public final void onStatus(String msg, int msgId) {
		switch (msgId) {
		case -3 :
			outer.statusMessage = msg;
			break;
		case -1 :
			outer.statusMessage = msg;
			break;
		default :
		}
	
	}					

}
