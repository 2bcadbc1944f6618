/*
 * Passes track info lookup results for one captured item back to the Audio519660 activity and
 * stores the status text of error progress codes as its last error.
 */
package com.lanmerix.DrMyles.Munroa;

final class Audio519660$16 implements TrackInfoFetcher.StatusListener {
	Audio519660$16(final Audio519660 outer, final AudioItem item) {
		audio = outer;
		this.item = item;
	}

	final Audio519660 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio519660.applyTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onStatus(final String status, final int progress) {
		// Only error codes record their message.
		switch (progress) {
			case -3:
			case -1: {
				audio.lastError = status;
				break;
			}
			// Other progress values leave lastError unchanged.
			default: {
				break;
			}
		}
	}
}
