/*
 * Drives the launcher activity end to end under Robolectric with a real AudioCacheService bound
 * in. launch creates the activity and runs the playlist manager work it starts, then the tests
 * check the track list, the saved playlist and its status, the download started by a tap, and the
 * details dialog or toast shown on a long press. The helpers share the application's shadow, whose
 * queue of started services each test reads in order, so launch must drain it before a test looks
 * for its own started service.
 */
package com.lanmerix.DrMyles.Munroa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {
	/**
	 * Expected as the first track's source; the cache entries and the tapped download are keyed on
	 * it.
	 */
	private static final String SOURCE = "http://localhost:8080/munroa/track1.mp3";

	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The registry is static: start each test without the previous test's map.
		AudioCacheService.registerMap("audiocache.dat", null);
		// One service is created here and its binder is returned for every bindService to it, so
		// the activity and the test share the same cache.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Launches the app as the launcher does and runs the playlist manager intents it starts. */
	private Audio519660 launch() {
		// The manifest's launcher entry, as the home screen finds it.
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher entry no longer points at this activity.
		assertEquals(Audio519660.class.getName(), launcher.getComponent().getClassName());
		// setup runs the activity through its create, start and resume steps, during which it
		// starts services.
		final Audio519660 activity = Robolectric.buildActivity(Audio519660.class, launcher).setup().get();
		Intent started;
		// Drains every started service: playlist manager intents are run synchronously and others
		// are dropped, so later getNextStartedService calls see only what the test itself causes.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(Audio519660_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio519660_PlaylistManager.class, started)
						.create().handleIntent().destroy();
				// Idling the main looper delivers the manager's broadcasts before the next intent
				// is taken.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return activity;
	}

	private static ListView tracks(final Audio519660 activity) {
		return (ListView) activity.findViewById(R.id.tracks);
	}

	private static void longPress(final Audio519660 activity, final int position) throws InterruptedException {
		final ListView list = tracks(activity);
		// Calls the listener directly with no view, the position doubling as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		StartedServices.finishTasks();
	}

	private static String details() {
		// The details dialog's content view is a TextView, and its text is compared whole.
		return ((TextView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getText().toString();
	}

	@Test
	public void startExpandsAndSavesThePlaylistThenLoadsItAndBindsTheCache() {
		final Audio519660 first = launch();
		assertEquals(3, tracks(first).getAdapter().getCount());
		assertEquals("First Light", tracks(first).getAdapter().getItem(0));
		assertEquals(View.GONE, first.findViewById(R.id.progress).getVisibility());
		// The first launch expands and saves the playlist, so its file exists and the status is
		// SAVED, and the bound cache is on its map file.
		assertTrue(new File(app.getFilesDir(), "playlist.dat").exists());
		assertEquals(PlaylistStatus.SAVED, Audio519660_PlaylistManager.readStatus(app));
		assertEquals("audiocache.dat", cache.currentFile);

		// The next start loads the saved playlist.
		final Audio519660 second = launch();
		// The playlist saved by the first launch is young enough, so it is loaded rather than
		// expanded again.
		assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(app));
		assertEquals(3, tracks(second).getAdapter().getCount());
		assertEquals("Evening Rain", tracks(second).getAdapter().getItem(2));
	}

	@Test
	public void tapStartsTheTracksDownload() {
		final ListView list = tracks(launch());
		// launch drained the started services, so the next one is the download this tap starts.
		list.performItemClick(null, 0, 0);
		final Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(SOURCE, download.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI"));
	}

	@Test
	public void longPressShowsTheCachedTracksTagsOrBlanksWhenNotCached() throws InterruptedException {
		final Audio519660 activity = launch();
		// Marks the first track as cached under track1.mp3 so getLocalPath gives the path the
		// shadow's metadata is keyed on.
		cache.cacheMap.setFileName(SOURCE, "track1.mp3");
		cache.setItemFlag(SOURCE, true);
		final String path = cache.getLocalPath(SOURCE);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Walks");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");

		longPress(activity, 0);
		assertEquals("File: track1.mp3\nArtist: Ann\nAlbum: Walks\nTitle: Dawn\nGenre: \nSource: " + SOURCE,
				details());
		// The progress view is hidden again once the details are shown.
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

		// The same dialog shows the next track's details, blank as it is not cached.
		longPress(activity, 1);
		// An uncached track shows only its file name and source, with every tag blank.
		assertEquals("File: track2.mp3\nArtist: \nAlbum: \nTitle: \nGenre: \n"
				+ "Source: http://localhost:8080/munroa/track2.mp3", details());
	}

	@Test
	public void longPressShowsTheToastWhenTheTagsCannotBeRead() throws InterruptedException {
		final Audio519660 activity = launch();
		cache.cacheMap.setFileName(SOURCE, "track1.mp3");
		cache.setItemFlag(SOURCE, true);
		// Makes the retriever throw for the cached file's data source, so reading the tags fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getLocalPath(SOURCE)),
				new IllegalArgumentException("unreadable"));

		longPress(activity, 0);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
