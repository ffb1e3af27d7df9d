/*
 * Runnable that opens the track-info dialog for one audio item without fetched details. Only the
 * title and duration come from the item; artist, album, art URL and comment are set to empty. It
 * closes the fetching dialog first and marks the info as shown before opening the dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_ba7045f1f8$18 implements Runnable {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	final AudioItem audioItem;
	
	Audioplayer_1585019325_ba7045f1f8$18(Audioplayer_1585019325_ba7045f1f8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	
	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019325_ba7045f1f8.resetTrackInfo(outer);
		Audioplayer_1585019325_ba7045f1f8.prepareTrackDialog(outer);
		
		outer.infoTitle = audioItem.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoAlbumArtUrl = "";
		outer.infoComment = "";
		outer.infoDuration = audioItem.duration;
		
		Audioplayer_1585019325_ba7045f1f8.updateTrackView(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
