package com.lanmerix.DrMyles.Munroa;

/**
 * One track of a {@link Playlist}.
 */
final class AudioItem {
	/** The track's file name. */
	final String file;
	/** The track's URL: the playlist's base URL followed by the file name. */
	final String source;
	/** The track's title. */
	final String title;
	/** The track's description. */
	final String description;
	/** The track's MIME type, e.g. audio/mpeg. */
	final String type;

	/**
	 * Creates a track.
	 * @param file the file name.
	 * @param source the URL.
	 * @param title the title.
	 * @param description the description.
	 * @param type the MIME type.
	 */
	AudioItem(final String file, final String source, final String title, final String description,
			final String type) {
		this.file = file;
		this.source = source;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
