/*
 * Wraps the tags one TrackInfoFetcher read, so a failed fetch can pass null instead.
 */
package com.lanmerix.DrMyles.Munroa;

/**
 * What one {@link TrackInfoFetcher} run found in an audio file.
 */
final class TrackInfo {
	/** The tags read. */
	final TrackTags tags;

	/**
	 * Creates the result of a fetch.
	 * @param tags the tags read.
	 */
	TrackInfo(final TrackTags tags) {
		this.tags = tags;
	}
}
