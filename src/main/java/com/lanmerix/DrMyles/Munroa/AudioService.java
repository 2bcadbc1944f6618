package com.lanmerix.DrMyles.Munroa;

/**
 * The playback side, which the {@link Audio519660_PlaylistManager} tells of each playlist it
 * loads or expands.
 */
final class AudioService {
	/** The playlist to play. */
	static volatile Playlist playlist;

	/**
	 * Keeps a playlist loaded from disk as the one to play.
	 * @param loadedPlaylist the loaded playlist.
	 */
	static void notifyPlaylistLoaded(final Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	/**
	 * Keeps an expanded playlist as the one to play.
	 * @param expandedPlaylist the expanded playlist.
	 */
	static void notifyPlaylistExpanded(final Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
