/*
 * Closes the fetching dialog and shows the track-info dialog with only the item's title and URL,
 * blanking the other fields. Unlike the info callback, it prepares the dialog before the fields
 * are filled.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		AudioplayerActivity.resetTrackInfo(outer);
		AudioplayerActivity.prepareTrackDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		AudioplayerActivity.updateTrackView(outer);
		outer.trackInfoShown = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
