/*
 * Receives track details for one audio item and shows them in the activity's track-info dialog. It
 * closes the fetching dialog and clears the old info, then takes title and duration from the item.
 * Artist, album and art URL come from the result, or are set to empty strings when the result is
 * null. Last, it refreshes the views, marks the info as shown and opens the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_ba7045f1f8$17 implements TrackInfoCallback {

	final Audioplayer_1585019325_ba7045f1f8 outer;
	final AudioItem audioItem;

	Audioplayer_1585019325_ba7045f1f8$17(Audioplayer_1585019325_ba7045f1f8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019325_ba7045f1f8.resetTrackInfo(outer);
		outer.infoTitle = audioItem.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoAlbumArtUrl = trackInfo.albumArtUrl;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoAlbumArtUrl = "";
		}
		outer.infoComment = ""; 
		outer.infoDuration = audioItem.duration;

		// Views are updated before showingTrackInfo is set. Then dialog 3 is replaced by dialog 2.
		Audioplayer_1585019325_ba7045f1f8.updateTrackView(outer);
		outer.showingTrackInfo = true;
		
		Audioplayer_1585019325_ba7045f1f8.prepareTrackDialog(outer);
		
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
