/*
 * Holds the artist, album and title read from one file; any of them may be null when the file has
 * no such tag.
 */
package com.lanmerix.DrMyles.Munroa;

/**
 * The tags read from an audio file.
 */
final class TrackTags {
	/** The track's artist. */
	final String artist;
	/** The track's album. */
	final String album;
	/** The track's title. */
	final String title;

	/**
	 * Creates the tags of one track.
	 * @param artist the artist.
	 * @param album the album.
	 * @param title the title.
	 */
	TrackTags(final String artist, final String album, final String title) {
		this.artist = artist;
		this.album = album;
		this.title = title;
	}
}
