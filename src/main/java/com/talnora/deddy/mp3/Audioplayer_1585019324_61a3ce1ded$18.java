/*
 * Shows the track info dialog for one item without fetched details: the fetching dialog is
 * removed, fields are reset, and only title and description come from the item, with the rest set
 * blank before the view refreshes.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019324_61a3ce1ded$18 implements Runnable {
	
	final Audioplayer_1585019324_61a3ce1ded outer;
	
	final AudioItem item;
	
	Audioplayer_1585019324_61a3ce1ded$18(Audioplayer_1585019324_61a3ce1ded paramAudioplayer, AudioItem item) {
		outer = paramAudioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		Audioplayer_1585019324_61a3ce1ded.resetTrackInfo(outer);
		Audioplayer_1585019324_61a3ce1ded.prepareTrackDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";					
		outer.infoGenre = "";
		outer.infoDescription = item.description;
		Audioplayer_1585019324_61a3ce1ded.updateTrackView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
