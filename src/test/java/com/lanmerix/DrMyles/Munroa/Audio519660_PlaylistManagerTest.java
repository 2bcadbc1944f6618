/*
 * Tests the playlist manager intent service one intent at a time under Robolectric, with its
 * static current playlist reset around every test. run handles a single intent on a fresh service,
 * sampler builds the app's playlist without tracks, and every broadcast the service sends lands in
 * received in order, so tests read them by index or check the last one's action and status.
 * Expanding, saving, loading, the missing, stale and unnamed file cases, and cancelling are each
 * driven this way and checked against the broadcasts, the saved file and the stored status.
 */
package com.lanmerix.DrMyles.Munroa;

import static com.lanmerix.DrMyles.Munroa.Audio519660_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio519660_PlaylistManagerTest {
	/**
	 * Prefix of the manager's extra names; the status extra carries a PlaylistStatus name such as
	 * "NOT_FOUND".
	 */
	private static final String EXTRA = "com.lanmerix.DrMyles.Munroa.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ReceivedBroadcasts broadcasts;
	private List<Intent> received;

	@Before
	public void setUp() {
		// The current playlist is static, so without this a test would see the one left by the
		// previous test.
		setCurrentPlaylist(null);
		broadcasts = new ReceivedBroadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
		received = broadcasts.received;
	}

	@After
	public void tearDown() {
		// Unregistering keeps this receiver from catching the next test's broadcasts.
		broadcasts.unregister();
		setCurrentPlaylist(null);
	}

	/** Runs one intent on a new manager, after a cancel reached its onStartCommand if asked. */
	private void run(final Intent intent, final boolean cancelFirst) {
		final IntentServiceController<Audio519660_PlaylistManager> controller = Robolectric
				.buildIntentService(Audio519660_PlaylistManager.class, intent).create();
		if (cancelFirst) {
			// Delivering the cancel through onStartCommand before handleIntent puts it in place
			// while the intent is still waiting to be handled.
			controller.get().onStartCommand(createCancelIntent(app), 0, 1);
		}
		// destroy ends the service after its single intent.
		controller.handleIntent().destroy();
	}

	private Intent expandIntent(final String filename, final boolean save) {
		return createExpandIntent(app, filename, R.array.playlist_files, R.array.playlist_titles,
				R.array.playlist_descriptions, R.array.playlist_track_types, save);
	}

	/** The app's own playlist before expansion. */
	private Playlist sampler() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				app.getString(R.string.playlist_id), app.getString(R.string.playlist_name));
		expander.baseUrl = app.getString(R.string.playlist_base_url);
		expander.artist = app.getString(R.string.playlist_artist);
		expander.album = app.getString(R.string.playlist_album);
		expander.imageUrl = app.getString(R.string.playlist_image_url);
		// build is called without expand, so the playlist has its details but an empty track list
		// for expand intents to fill.
		return expander.build();
	}

	private static List<String> fields(final Playlist p) {
		// Details first, then each track's five fields, so equal lists mean the same details and
		// the same tracks in the same order.
		final List<String> all = new ArrayList<>(Arrays.asList(p.id, p.name, p.baseUrl, p.artist,
				p.album, p.imageUrl));
		for (final AudioItem t : p.tracks) {
			all.addAll(Arrays.asList(t.file, t.source, t.title, t.description, t.type));
		}
		return all;
	}

	private void assertReceived(final String action, final String status) {
		// Only the latest broadcast is checked, so earlier ones in the same test do not matter.
		final Intent last = received.get(received.size() - 1);
		assertEquals(action, last.getAction());
		assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsCurrentPlaylistAndSavesIt() {
		setCurrentPlaylist(sampler());
		run(expandIntent("playlist.dat", true), false);

		// Expansion is broadcast before the save, as saving is asked for in the same intent.
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
		assertEquals("munroa-sampler", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
		final Playlist current = getCurrentPlaylist();
		// The expanded playlist is also the very object AudioService holds.
		assertSame(current, AudioService.playlist);
		assertEquals(3, current.tracks.size());
		// The second track's source is the base URL resource followed by its file name,
		// track2.mp3.
		assertEquals("http://localhost:8080/munroa/track2.mp3", current.tracks.get(1).source);
		assertTrue(new File(app.getFilesDir(), "playlist.dat").isFile());
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
	}

	@Test
	public void savesAndLoadsPlaylist() {
		setCurrentPlaylist(sampler());
		// An empty filename with save false expands without saving, so only the expanded broadcast
		// arrives first.
		run(expandIntent("", false), false);
		final Playlist saved = getCurrentPlaylist();
		run(createSaveIntent(app, "playlist.dat"), false);
		assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
		assertEquals("playlist.dat", received.get(1).getStringExtra(EXTRA + "FILENAME"));

		setCurrentPlaylist(null);
		// Clearing the current playlist proves the loaded one comes from the file, not from
		// memory.
		run(createLoadIntent(app, "playlist.dat"), false);

		final Intent loaded = received.get(2);
		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("playlist.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("munroa-sampler", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		// A new object with equal fields shows a full round trip through the file.
		assertNotSame(saved, getCurrentPlaylist());
		assertEquals(fields(saved), fields(getCurrentPlaylist()));
		assertEquals(3, getCurrentPlaylist().tracks.size());
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException {
		run(createLoadIntent(app, "missing.dat"), false);
		assertReceived(BROADCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND");

		// Saved some 20 ms ago, loaded with a 1 ms maximum age.
		setCurrentPlaylist(sampler());
		run(createSaveIntent(app, "old.dat"), false);
		Thread.sleep(20);
		final Intent load = createLoadIntent(app, "old.dat");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		run(load, false);
		assertReceived(BROADCAST_PLAYLIST_NOT_LOADED, "STALE");

		// An empty filename counts as none given, which is a loading error rather than a missing
		// file.
		run(createLoadIntent(app, ""), false);
		assertReceived(BROADCAST_ERROR, "ERROR_LOADING");
	}

	@Test
	public void expandWithoutCurrentPlaylistFails() {
		run(expandIntent("playlist.dat", true), false);
		// A failed expansion sends only the error, so the save asked for never happens.
		assertEquals(1, received.size());
		assertReceived(BROADCAST_ERROR, "ERROR_EXPANDING");
	}

	@Test
	public void cancelDiscardsLoadAndExpansion() {
		final Playlist sampler = sampler();
		setCurrentPlaylist(sampler);
		// The save gives the cancelled load a real file, so the cancel is what stops it.
		run(createSaveIntent(app, "playlist.dat"), false);

		run(createLoadIntent(app, "playlist.dat"), true);
		assertReceived(BROADCAST_ERROR, "CANCELLED_LOADING");
		run(expandIntent("", false), true);
		assertReceived(BROADCAST_ERROR, "CANCELLED_EXPANDING");
		// The cancelled expansion leaves the current playlist as the same object.
		assertSame(sampler, getCurrentPlaylist());
	}
}
