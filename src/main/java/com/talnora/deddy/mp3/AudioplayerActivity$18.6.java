/*
 * Shows the track-info dialog for one audio item with only its title and URL, clearing artist,
 * album, genre and description. It removes the fetching dialog, then resets and prepares the
 * dialog. After that it fills the fields, updates the view and sets showingInfo before showing the
 * dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable {
	AudioplayerActivity$18(final AudioplayerActivity audioplayer,
			final AudioItem audioPlayItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioPlayItem;
	}

	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
		AudioplayerActivity.resetTrackInfo(audioplayer);
		// Here prepareTrackDialog runs before the fields are filled, unlike in the track-info callback.
		AudioplayerActivity.prepareTrackDialog(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoDescription = "";
		audioplayer.infoUrl = audioItem.url;
		AudioplayerActivity.updateTrackView(audioplayer);
		audioplayer.showingInfo = true;
		audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}
}
