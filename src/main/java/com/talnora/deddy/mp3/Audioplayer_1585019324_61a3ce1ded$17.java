/*
 * Fills the outer player's track-info fields for one item once fetched details arrive, then swaps
 * the fetching dialog for the track info dialog. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or are blank when it is null, and genre is
 * always blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_61a3ce1ded$17 implements TrackInfoCallback {
	
	final Audioplayer_1585019324_61a3ce1ded outer;
	
	final AudioItem item;
	
	Audioplayer_1585019324_61a3ce1ded$17(Audioplayer_1585019324_61a3ce1ded paramAudioplayer, AudioItem item) {
		outer = paramAudioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019324_61a3ce1ded.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;						
		} else { // no track info
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";					
		}
		outer.infoGenre = "";
		outer.infoDescription = item.description;
		Audioplayer_1585019324_61a3ce1ded.updateTrackView(outer);
		// Set only after updateTrackView, so the flag never comes before the details.
		outer.showingTrackInfo = true;
		Audioplayer_1585019324_61a3ce1ded.prepareTrackDialog(outer);
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
