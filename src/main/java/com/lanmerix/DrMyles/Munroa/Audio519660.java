package com.lanmerix.DrMyles.Munroa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: it loads the playlist, or expands and saves it on the first start, lists its
 * tracks, downloads a tapped track into the cache and shows a long-pressed track's details.
 */
public class Audio519660 extends Activity {
	/** Name of the playlist file in the app's private files. */
	private static final String PLAYLIST_FILENAME = "playlist.dat";
	/** Name of the audio cache file. */
	private static final String CACHE_FILENAME = "audiocache.dat";

	/** Message of the last failed track-info fetch, or null. */
	String lastError;
	/** Details of the track last shown: its file. */
	String trackFile;
	/** Details of the track last shown: its artist. */
	String trackArtist;
	/** Details of the track last shown: its album. */
	String trackAlbum;
	/** Details of the track last shown: its title. */
	String trackTitle;
	/** Details of the track last shown: its genre. */
	String trackGenre;
	/** Details of the track last shown: its source. */
	String trackSource;
	/** true once the track fields are filled. */
	boolean trackInfoReady;

	/** The details text that dialog 2 shows. */
	private TextView trackDetails;

	/** Shown while the playlist loads and while a track's details are read. */
	private ProgressBar progressBar;

	/** The list of the playlist's tracks. */
	private ListView trackList;

	/** The tracks listed. */
	private List<AudioItem> tracks;

	/** The bound cache service, once connected. */
	private AudioCacheService cacheService;

	/** Receives the playlist manager's broadcasts. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (Audio519660_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// First start: make the playlist's header, then have the manager expand it and
				// save it.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						getString(R.string.playlist_id),
						getString(R.string.playlist_name));
				expander.baseUrl = getString(R.string.playlist_base_url);
				expander.artist = getString(R.string.playlist_artist);
				expander.album = getString(R.string.playlist_album);
				expander.imageUrl = getString(R.string.playlist_image_url);
				Audio519660_PlaylistManager.setCurrentPlaylist(expander.build());
				startService(Audio519660_PlaylistManager.createExpandIntent(
						Audio519660.this,
						PLAYLIST_FILENAME,
						R.array.playlist_files,
						R.array.playlist_titles,
						R.array.playlist_descriptions,
						R.array.playlist_track_types,
						true));
			}
			else {
				hideProgress(Audio519660.this);
				tracks = Audio519660_PlaylistManager.getCurrentPlaylist().tracks;
				final List<String> titles = new ArrayList<String>();
				for (final AudioItem track : tracks) {
					titles.add(track.title);
				}
				trackList.setAdapter(new ArrayAdapter<String>(
						Audio519660.this,
						android.R.layout.simple_list_item_1,
						titles));
			}
		}
	};

	/** Connection to the cache service. */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Hands a fetch's outcome on: the tags to dialog 2, or the failure toast.
	 * @param audio the activity.
	 * @param item the track fetched.
	 * @param trackInfo what the fetch found, or null when it failed.
	 */
	static void applyTrackInfo(final Audio519660 audio, final AudioItem item, final TrackInfo trackInfo) {
		if (trackInfo != null) {
			new Audio519660$17(audio, item).onTagsLoaded(trackInfo.tags);
		}
		else {
			audio.runOnUiThread(new Audio519660$19(audio));
		}
	}

	/**
	 * Hides the progress bar.
	 * @param audio the activity.
	 */
	static void hideProgress(final Audio519660 audio) {
		audio.progressBar.setVisibility(View.GONE);
	}

	/**
	 * Puts the track fields into the details text that dialog 2 shows.
	 * @param audio the activity.
	 */
	static void showTrackDetails(final Audio519660 audio) {
		audio.trackDetails.setText(audio.getString(R.string.track_details, audio.trackFile,
				audio.trackArtist, audio.trackAlbum, audio.trackTitle, audio.trackGenre,
				audio.trackSource));
	}

	/**
	 * Clears the last fetch's error.
	 * @param audio the activity.
	 */
	static void clearTrackState(final Audio519660 audio) {
		audio.lastError = null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio519660);
		progressBar = findViewById(R.id.progress);
		trackList = findViewById(R.id.tracks);
		// Dialog 2 is kept once made and shows this view, so it shows the details last put in.
		trackDetails = new TextView(this);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				cacheService.downloadSimple(tracks.get(position).source);
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				final AudioItem item = tracks.get(position);
				showDialog(3);
				progressBar.setVisibility(View.VISIBLE);
				if (cacheService.isInCache(item.source)) {
					new TrackInfoFetcher(new Audio519660$16(Audio519660.this, item))
							.execute(cacheService.getLocalPath(item.source));
				}
				else {
					runOnUiThread(new Audio519660$18(Audio519660.this, item));
				}
				return true;
			}
		});

		final IntentFilter filter = new IntentFilter(Audio519660_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio519660_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio519660_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_details_title)
						.setView(trackDetails)
						.setPositiveButton(android.R.string.ok, null)
						.create();
			}
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.track_info_progress));
				dialog.setIndeterminate(true);
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}
}
