/*
 * Reads the artist, album and title tags of one audio file on a background thread with
 * MediaMetadataRetriever and hands them to a listener on the main thread. doInBackground returns a
 * TrackInfo, or null after saving the failure's text in error, and onPostExecute reads that field
 * afterwards, so the two share it in AsyncTask's fixed order.
 */
package com.lanmerix.DrMyles.Munroa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * An {@link AsyncTask} that reads an audio file's tags (artist, album, title) off the main thread
 * and reports them to its {@link StatusListener} on the main thread.
 */
final class TrackInfoFetcher extends AsyncTask<String, Void, TrackInfo> {
	/**
	 * Listener of a fetch.
	 */
	interface StatusListener {
		/**
		 * Called at the end of a fetch.
		 * @param trackInfo what was read, or null when reading failed.
		 */
		void onTrackInfo(TrackInfo trackInfo);

		/**
		 * Called with a status message.
		 * @param status the message.
		 * @param progress -1 when reading failed.
		 */
		void onStatus(String status, int progress);
	}

	/** The listener told of the outcome. */
	private final StatusListener listener;

	/** Message of the failure, if reading failed. */
	private String error;

	/**
	 * Creates a fetch.
	 * @param listener the listener told of the outcome.
	 */
	TrackInfoFetcher(final StatusListener listener) {
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected TrackInfo doInBackground(final String... paths) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is used; a file the retriever cannot read throws here and ends
			// in the catch.
			retriever.setDataSource(paths[0]);
			// A tag the file lacks comes back from extractMetadata as null and is kept as null in
			// TrackTags.
			return new TrackInfo(new TrackTags(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)));
		}
		catch (final RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it
			// cannot read.
			error = e.toString();
			return null;
		}
		finally {
			try {
				// Runs on every path so the retriever is freed; a failure to release is only
				// printed and does not change the result.
				retriever.release();
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		// On failure the listener first gets the error text with progress -1, then onTrackInfo
		// with null; on success only onTrackInfo is called.
		if (trackInfo == null) {
			listener.onStatus(error, -1);
		}
		listener.onTrackInfo(trackInfo);
	}
}
