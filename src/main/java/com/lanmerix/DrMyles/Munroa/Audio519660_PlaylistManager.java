package com.lanmerix.DrMyles.Munroa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on its worker
 * thread. The outcome of each task is reported to registered listeners through a local
 * broadcast.
 * 
 * @see IntentService
 */
public class Audio519660_PlaylistManager extends IntentService {
	/** Prefix of this service's actions and broadcasts. */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.lanmerix.DrMyles.Munroa.Audio519660.PlaylistManager.";
	/** Prefix of this service's intent extras. */
	private static final String EXTRA_PREFIX = "com.lanmerix.DrMyles.Munroa.PlaylistManager.";
	/** Name of the shared preferences holding the status. */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.lanmerix.DrMyles.Munroa.Audio519660.PlaylistManager";
	/** Shared preferences key of the status. */
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

	/** Audio519660.PlaylistManager action to load a playlist from disk. */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	/** Audio519660.PlaylistManager action to expand a playlist. */
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	/** Audio519660.PlaylistManager action to save a playlist to disk. */
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	/** Audio519660.PlaylistManager action to cancel the current async task. */
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

	// Parameters (keys) we can add to an intent.
	/** Intent parameter for a playlist's filename. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** Intent parameter for a playlist's ID. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Intent parameter so we can pass a playlist's maximum age when loading the playlist from
	 * disk.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/** Intent parameter so we can pass the files array's resource ID to expand a playlist. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Intent parameter so we can pass the titles array's resource ID to expand a playlist. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	/**
	 * Intent parameter so we can pass the descriptions array's resource id to expand a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent parameter so we can pass the track types array's resource id to expand a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent parameter so we can pass a flag indicating whether to save the playlist after
	 * expanding it. See extra.FILENAME for associated filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// Parameters (keys) that can be included in a local broadcast from this service.
	/** Broadcast parameter for Playlist Manager status. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Broadcast action strings.
	/** Audio519660.PlaylistManager action string to broadcast that a playlist has been loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/** Audio519660.PlaylistManager action string to broadcast that a playlist has been saved. */
	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Audio519660.PlaylistManager action string to broadcast that a playlist has been expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Audio519660.PlaylistManager action string to broadcast that the previous playlist could not
	 * be loaded from disk.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/** Audio519660.PlaylistManager action string to broadcast that an error occurred. */
	static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	/** The current playlist (loaded, saved, or expanded). */
	private static Playlist currentPlaylist = null;

	/** Local broadcast manager to broadcast playlist-loaded, saved, etc. events. */
	private LocalBroadcastManager broadcaster;

	/** File object used to load/save a playlist to disk. */
	private volatile Playlist.PlaylistFile playlistFile;

	/** Playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist expander; used to expand a playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** true if a running task has been cancelled, e.g. loading a playlist from disk. */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio519660_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio519660_PlaylistManager");
	}

	/**
	 * Convenience method for creating an Intent to load a playlist from disk.
	 * @param baseContext context needed for intent.
	 * @param filename the filename to load from.
	 * @return an Intent for starting the service to load a playlist.
	 */
	static final Intent createLoadIntent(final Context baseContext, final String filename) {
		final Intent newIntent = new Intent(
				ACTION_LOAD,
				null,
				baseContext,
				Audio519660_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		// Load intents built here always carry 0, which turns the age check off. The one-day
		// default in onHandleIntent applies only when the extra is absent.
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return newIntent;
	}

	/**
	 * Convenience method for creating an Intent to expand the current playlist.
	 * @param baseContext context needed for intent.
	 * @param filename the filename to save to after expanding.
	 * @param filesResId the files array's resource ID.
	 * @param titlesResId the titles array's resource ID.
	 * @param descriptionsResId the descriptions array's resource ID.
	 * @param trackTypesResId the track types array's resource ID.
	 * @param saveAfterExpanding true to save the playlist after expanding it.
	 * @return an Intent for starting the service to expand a playlist.
	 */
	static final Intent createExpandIntent(final Context baseContext, final String filename,
			final int filesResId, final int titlesResId, final int descriptionsResId,
			final int trackTypesResId, final boolean saveAfterExpanding) {
		final Intent newIntent = new Intent(
				ACTION_EXPAND,
				null,
				baseContext,
				Audio519660_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		newIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		newIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		newIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		newIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

		return newIntent;
	}

	/**
	 * Convenience method for creating an Intent to save the current playlist to disk.
	 * @param baseContext context needed for intent.
	 * @param filename the filename to save to.
	 * @return an Intent for starting the service to save a playlist.
	 */
	static final Intent createSaveIntent(final Context baseContext, final String filename) {
		final Intent newIntent = new Intent(
				ACTION_SAVE,
				null,
				baseContext,
				Audio519660_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);

		return newIntent;
	}

	/**
	 * Convenience method for creating an Intent to cancel the running load or expansion.
	 * @param baseContext context needed for intent.
	 * @return an Intent for starting the service to cancel its task.
	 */
	static final Intent createCancelIntent(final Context baseContext) {
		final Intent newIntent = new Intent(
				ACTION_CANCEL,
				null,
				baseContext,
				Audio519660_PlaylistManager.class);

		return newIntent;
	}

	/**
	 * Tries to load a playlist from storage as a PlaylistFile, and to parse it.
	 * @param filename which contains the playlist data.
	 * @param maxAgeMillisecs the maximum age, in milliseconds, that we can load a playlist;
	 * &lt;=0 to ignore.
	 * @return a playlist only if successful, or null if failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// The file is kept in a field so onStartCommand and onDestroy can mark it CANCELLED while
		// the read is in progress.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the read's duration does not count toward
				// the playlist's age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled read returns null without setting a status; onHandleIntent then sets
				// CANCELLED_LOADING. A failed read sets ERROR_LOADING below.
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					final long playlistAge = currentTime - playlistFile.timestamp;
					// With a one-day maximum (86,400,000 ms), a file saved two days earlier has an
					// age of 172,800,000 and is STALE. A negative age, meaning the timestamp is
					// ahead of the clock, is also STALE.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// The playlist is too old, or its timestamp lies in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				// No saved playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Attempts to read the Status from Android's Shared Preferences associated with this Playlist
	 * Manager.
	 * @param baseContext context for reading Android's SharedPreferences.
	 * @return the playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper baseContext) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = baseContext.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				// The stored text must name a PlaylistStatus constant or valueOf throws, so
				// renaming a constant invalidates values already saved.
				returnValue = PlaylistStatus.valueOf(preferences.getString(
						PLAYLIST_MANAGER_PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnValue;
	}

	/**
	 * Gets the Audio519660.PlaylistManager's prefix for its actions.
	 * @return the prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Sets the Audio519660.PlaylistManager's current playlist.
	 * @param newPlaylist the playlist.
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		// The field is static, so it outlives each service instance; IntentService stops itself
		// once its queue is empty.
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves the {@link Playlist} if there is a playlist and a filename, otherwise the error
	 * status is raised. If successful, the status is set to SAVED.
	 * @param playlistToSave the playlist to store.
	 * @param filename the filename to use when saving.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null or empty filename fails before any file is opened. The error broadcast then
		// carries no filename when the name is null.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// This sets SAVING first so that onDestroy leaves a file being written alone.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlistToSave);
		if (playlistFile == null) {
			return;
		}
		try {
			// Mark the file as being written.
			playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

			DataOutputStream dataOutputStream = null;
			try {
				dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(
						filename,
						MODE_PRIVATE)));
				playlistFile.write(dataOutputStream);

				// Mark successful file writes.
				playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
			}
			catch (final IOException e) {
				// Invalidate the file - it was not written successfully.
				playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
				// The exception is rethrown to the outer catch, which sets ERROR_SAVING and
				// broadcasts. The finally block still closes the stream first.
				throw e;
			}
			finally {
				if (dataOutputStream != null) {
					// If flush or close throws, the outer catch reports ERROR_SAVING even though
					// the state is already WRITTEN. The stream is closed even when flush throws.
					try {
						dataOutputStream.flush();
					}
					finally {
						dataOutputStream.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);

			final Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
			return;
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets this
	 * {@link com.lanmerix.DrMyles.Munroa.Audio519660_PlaylistManager}
	 * status and saves it to shared preferences.
	 * @param newStatus the new status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The status is written to shared preferences with commit(), which returns only after the
		// write. This lets readStatus callers elsewhere see it immediately.
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * @param filename which might be the culprit for errors saving and loading, or null.
	 * @param playlistId which might be the culprit for errors expanding playlists, or null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was last set, so callers must set the status before
		// broadcasting an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Gets the Audio519660.PlaylistManager's current playlist.
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether there is a PlaylistManager thread currently expanding a playlist.
	 * @param baseContext context for shared preferences.
	 * @return true if PlaylistManager is expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper baseContext) {
		// This reads the persisted status, not the field, so it reflects the last status any
		// instance wrote, including one that has stopped.
		final PlaylistStatus managerStatus = readStatus(baseContext);
		if (managerStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether there is a PlaylistManager thread currently loading or expanding a
	 * playlist.
	 * @param baseContext context for shared preferences.
	 * @return true if PlaylistManager is loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper baseContext) {
		final PlaylistStatus managerStatus = readStatus(baseContext);
		if (managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether there is a PlaylistManager thread currently saving or expanding a
	 * playlist.
	 * @param baseContext context for shared preferences.
	 * @return true if PlaylistManager is saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper baseContext) {
		final PlaylistStatus managerStatus = readStatus(baseContext);
		if (managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A file is not marked cancelled while saving, so a write in progress finishes when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.FileState.READING
				|| playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load and parse the playlist file into memory.
				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// A playlist is discarded with CANCELLED_LOADING if a cancel arrived during the
				// load, even when the load succeeded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					// Broadcast to any listeners that the playlist has been loaded.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// AudioService hears about the playlist only once no cancel discards it,
					// before currentPlaylist is set and before the loaded broadcast.
					AudioService.notifyPlaylistLoaded(newPlaylist);

					// Set the current playlist before broadcasting.
					currentPlaylist = newPlaylist;

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcaster.sendBroadcast(loadedIntent);
				}
				else {
					// Broadcast to any listeners that the playlist could not be loaded.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a playlist must already be loaded or set.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				// All four array IDs are required; the default 0 is not a valid resource and makes
				// getStringArray throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a null filename, !"".equals(null) is true, so the flag alone decides.
				// savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist to load tracks/details (if this is not cancelled).
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.name);
						if (playlistExpander != null) {
							final String[] streamFilenames = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							playlistExpander.baseUrl = playlistToExpand.baseUrl;
							playlistExpander.artist = playlistToExpand.artist;
							playlistExpander.album = playlistToExpand.album;
							playlistExpander.imageUrl = playlistToExpand.imageUrl;
							expandedPlaylist = playlistExpander
									.expand(streamFilenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which becomes currentPlaylist below.
					AudioService.notifyPlaylistExpanded(expandedPlaylist);

					// Broadcast to any listeners that the playlist has been expanded.
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the current playlist before broadcasting.
					currentPlaylist = expandedPlaylist;

					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcaster.sendBroadcast(expandedIntent);

					// Saving happens in the same worker run, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and it fails with ERROR_SAVING when no current
				// playlist exists.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker. Handling
		// cancel here takes effect without waiting in the queue behind the task being cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below, so it is queued and reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		// super queues the intent for the worker thread and returns IntentService's start mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
