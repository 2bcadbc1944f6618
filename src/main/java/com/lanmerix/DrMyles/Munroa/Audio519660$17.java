/*
 * Handles loaded tags for one item: closes dialog 3 and the progress display, fills the activity's
 * track fields, marks the info ready, clears track state, then opens dialog 2.
 */
package com.lanmerix.DrMyles.Munroa;

final class Audio519660$17 implements TrackInfoCallback {
	Audio519660$17(final Audio519660 outer, final AudioItem item) {
		audio = outer;
		this.item = item;
	}

	final Audio519660 audio;
	final AudioItem item;

	@Override
	public final void onTagsLoaded(final TrackTags tags) {
		audio.removeDialog(3);
		Audio519660.hideProgress(audio);
		audio.trackFile = item.file;

		if (tags != null) {
			audio.trackArtist = tags.artist;
			audio.trackAlbum = tags.album;
			audio.trackTitle = tags.title;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackTitle = "";
		}
		audio.trackGenre = "";
		audio.trackSource = item.source;
		Audio519660.showTrackDetails(audio);
		audio.trackInfoReady = true;
		Audio519660.clearTrackState(audio);

		audio.showDialog(2);
	}
}
