package com.lanmerix.DrMyles.Munroa;

/**
 * Receives a track's tags once they are loaded.
 */
interface TrackInfoCallback {
	/**
	 * Called with the tags loaded.
	 * @param tags the tags, or null when there are none.
	 */
	void onTagsLoaded(TrackTags tags);
}
