package com.lanmerix.DrMyles.Munroa;

/**
 * Status of the {@link Audio519660_PlaylistManager}, saved by name in its shared preferences.
 */
enum PlaylistStatus {
	/** No status has been set yet. */
	UNKNOWN,
	/** A playlist is being loaded from disk. */
	LOADING,
	/** The playlist loaded from disk was young enough to use. */
	FRESH,
	/** The playlist on disk was older than the maximum age, or dated in the future. */
	STALE,
	/** No playlist file was found. */
	NOT_FOUND,
	/** The playlist file could not be read, or no filename was given. */
	ERROR_LOADING,
	/** Loading was cancelled. */
	CANCELLED_LOADING,
	/** The current playlist is being expanded. */
	EXPANDING,
	/** The current playlist has been expanded. */
	EXPANDED,
	/** There was no playlist to expand, or it could not be expanded. */
	ERROR_EXPANDING,
	/** Expanding was cancelled. */
	CANCELLED_EXPANDING,
	/** A playlist is being saved to disk. */
	SAVING,
	/** The playlist has been saved to disk. */
	SAVED,
	/** There was no playlist or filename to save with, or the file could not be written. */
	ERROR_SAVING
}
