/*
 * Shows an item without tag data: empty text fields, the item's file and source, then dialog 2.
 */
package com.lanmerix.DrMyles.Munroa;

final class Audio519660$18 implements Runnable {
	Audio519660$18(final Audio519660 outer, final AudioItem item) {
		audio = outer;
		this.item = item;
	}

	final Audio519660 audio;
	final AudioItem item;

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio519660.hideProgress(audio);
		// Unlike the tag callback, state is cleared before the fields are set and trackInfoReady
		// is raised.
		Audio519660.clearTrackState(audio);

		audio.trackFile = item.file;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackTitle = "";
		audio.trackGenre = "";
		audio.trackSource = item.source;
		Audio519660.showTrackDetails(audio);
		audio.trackInfoReady = true;

		audio.showDialog(2);
	}
}
