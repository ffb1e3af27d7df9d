/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and file
 * location known, leaving artist, album, genre and comment empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019334_3400a25976$18 implements Runnable {

	final Audioplayer_1585019334_3400a25976 outer;
	
	final AudioItem item;

	Audioplayer_1585019334_3400a25976$18(Audioplayer_1585019334_3400a25976 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019334_3400a25976.resetTrackInfo(outer);
		// Unlike $17, controls are refreshed here before the fields are set and before
		// showingTrackInfo becomes true.
		Audioplayer_1585019334_3400a25976.prepareTrackDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.file;
		// The view is refreshed with the new values before showDialog, so the dialog opens showing
		// them.
		Audioplayer_1585019334_3400a25976.updateTrackView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
