/*
 * Holds a playlist's details and tracks and moves them between memory and a private data file.
 * PlaylistExpander makes the tracks from parallel arrays of file names, titles, descriptions and
 * types, each source being the base URL followed by the file name, and build wraps its list in a
 * Playlist. PlaylistFile writes a Playlist with a DataOutputStream and reads one back into a fresh
 * list, from which the Playlist constructor takes every field. Both helpers keep a volatile state
 * that another thread can set to CANCELLED, and their read and expand loops check it before each
 * track.
 */
package com.lanmerix.DrMyles.Munroa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. It is read from and written to disk as a
 * {@link PlaylistFile}, and filled with tracks by a {@link PlaylistExpander}.
 */
final class Playlist {
	/** The playlist's ID. */
	final String id;
	/** The playlist's name. */
	final String name;
	/** The URL that each track's file name is appended to. */
	final String baseUrl;
	/** The artist. */
	final String artist;
	/** The album. */
	final String album;
	/** The URL of the playlist's image. */
	final String imageUrl;
	/** The tracks. */
	final List<AudioItem> tracks;

	/**
	 * Creates a playlist from a file that has just been read.
	 * @param playlistFile the file read.
	 * @param context the context the file was read with.
	 */
	Playlist(final PlaylistFile playlistFile, final Context context) {
		// Takes the file's track list itself, not a copy, so the playlist and the file share one
		// list.
		this(playlistFile.id, playlistFile.name, playlistFile.baseUrl, playlistFile.artist,
				playlistFile.album, playlistFile.imageUrl, playlistFile.tracks);
	}

	private Playlist(final String id, final String name, final String baseUrl, final String artist,
			final String album, final String imageUrl, final List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.baseUrl = baseUrl;
		this.artist = artist;
		this.album = album;
		this.imageUrl = imageUrl;
		this.tracks = tracks;
	}

	/**
	 * A playlist as stored in the app's private files: its write time, its details, then the
	 * number of tracks and each track's fields.
	 */
	static final class PlaylistFile {
		/** State of a file being read or written. */
		enum FileState {
			/** Being read. */
			READING,
			/** Read to the end. */
			READ,
			/** Being written. */
			WRITING,
			/** Written successfully. */
			WRITTEN,
			/** Could not be written. */
			FAILED,
			/** Cancelled while being read or written. */
			CANCELLED
		}

		/** The file's state; set to CANCELLED to stop a read. */
		volatile FileState state;
		/** The time in ms when the playlist was written. */
		long timestamp;
		private String id;
		private String name;
		private String baseUrl;
		private String artist;
		private String album;
		private String imageUrl;
		/**
		 * Starts empty when the file is made for reading and is the playlist's own list when made
		 * from a playlist, so writing needs no copy.
		 */
		private final List<AudioItem> tracks;

		/**
		 * Creates a file to read a playlist into.
		 */
		PlaylistFile() {
			tracks = new ArrayList<>();
		}

		/**
		 * Creates a file to write a playlist with.
		 * @param playlist the playlist to write.
		 */
		PlaylistFile(final Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			baseUrl = playlist.baseUrl;
			artist = playlist.artist;
			album = playlist.album;
			imageUrl = playlist.imageUrl;
			tracks = playlist.tracks;
		}

		/**
		 * Reads a playlist from the app's private files. It stops when the state is set to
		 * CANCELLED while it reads.
		 * @param context the context whose files hold the playlist.
		 * @param filename the file's name.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if the file cannot be read.
		 */
		void read(final Context context, final String filename) throws IOException {
			// A read that throws leaves the state at READING; only a read that ends without a
			// cancel reaches READ.
			state = FileState.READING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)));
			try {
				// Fields come back in exactly the order write puts them: time, six strings, track
				// count, then five strings per track, so any change must be made to both methods.
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				baseUrl = in.readUTF();
				artist = in.readUTF();
				album = in.readUTF();
				imageUrl = in.readUTF();
				final int count = in.readInt();
				// Cancel is checked only between tracks, so the header is always read whole and a
				// cancelled read keeps the tracks read so far.
				for (int i = 0; i < count && !isCancelled(); i++) {
					// Java evaluates arguments left to right, so the five reads fill file, source,
					// title, description and type in the order write stored them.
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF(), in.readUTF()));
				}
			}
			finally {
				// Closes the stream whether the read ended, was cancelled or threw.
				in.close();
			}
			// Only READING is changed, so a cancel set during the read stays CANCELLED.
			if (state == FileState.READING) {
				state = FileState.READ;
			}
		}

		/**
		 * Writes the playlist as {@link #read} reads it, stamped with the current time.
		 * @param out the stream to write to.
		 * @throws IOException if writing fails.
		 */
		void write(final DataOutputStream out) throws IOException {
			// The time written is also kept in timestamp, so the caller can see how the file is
			// dated.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			// writeUTF throws NullPointerException on a null string, so every detail and track
			// field must be set before writing, and each string must encode to at most 65535
			// bytes.
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeUTF(baseUrl);
			out.writeUTF(artist);
			out.writeUTF(album);
			out.writeUTF(imageUrl);
			// The count goes before the tracks so read knows how many to take.
			out.writeInt(tracks.size());
			for (final AudioItem track : tracks) {
				out.writeUTF(track.file);
				out.writeUTF(track.source);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.type);
			}
		}

		/**
		 * @return true if the file has been cancelled.
		 */
		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from its details and arrays of track fields.
	 */
	static final class PlaylistExpander {
		/** State of an expansion. */
		enum ExpanderState {
			/** Made, not yet expanding. */
			STARTED,
			/** Making the tracks. */
			EXPANDING,
			/** All tracks made. */
			EXPANDED,
			/** Cancelled. */
			CANCELLED
		}

		/** The expander's state. */
		volatile ExpanderState state = ExpanderState.STARTED;
		/** The URL that each track's file name is appended to. */
		String baseUrl;
		/** The artist. */
		String artist;
		/** The album. */
		String album;
		/** The URL of the playlist's image. */
		String imageUrl;
		private final String id;
		private final String name;
		/**
		 * build hands this list over as it is, so tracks added by a later expand also show in a
		 * playlist already built.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();

		/**
		 * Creates an expander for a playlist.
		 * @param id the playlist's ID.
		 * @param name the playlist's name.
		 */
		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Makes one track per file, its source being the base URL followed by the file name. It
		 * stops when cancelled.
		 * @param files the tracks' file names.
		 * @param titles the tracks' titles.
		 * @param descriptions the tracks' descriptions.
		 * @param trackTypes the tracks' MIME types.
		 * @return this expander.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			// Only a new expander moves to EXPANDING; a cancelled one stays cancelled, and an
			// EXPANDED one adds nothing on a second call because the loop needs EXPANDING.
			if (state == ExpanderState.STARTED) {
				state = ExpanderState.EXPANDING;
			}
			// The volatile state is read before each track, so a cancel from another thread stops
			// the loop after the current track; titles, descriptions and types must each be at
			// least as long as files or indexing throws.
			for (int i = 0; i < files.length && state == ExpanderState.EXPANDING; i++) {
				// A base URL ending in a slash and file "track2.mp3" give that URL followed by
				// "track2.mp3"; with no base URL set, string concatenation puts "null" in front.
				tracks.add(new AudioItem(files[i], baseUrl + files[i], titles[i], descriptions[i],
						trackTypes[i]));
			}
			// A cancel during the loop keeps CANCELLED rather than EXPANDED.
			if (state == ExpanderState.EXPANDING) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}

		/**
		 * @return the playlist with the tracks made so far.
		 */
		Playlist build() {
			// May run before expand, giving a playlist with its details and no tracks.
			return new Playlist(id, name, baseUrl, artist, album, imageUrl, tracks);
		}

		/**
		 * Stops the expansion.
		 */
		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/**
		 * @return true if the expansion has been cancelled.
		 */
		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
