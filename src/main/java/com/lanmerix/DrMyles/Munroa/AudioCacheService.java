/*
 * Keeps an in-memory cache map of downloaded audio items and starts helper services to download,
 * save, load and update cache files. It reports their outcomes to the rest of the app as local
 * broadcasts. Requests come in through bound calls or action intents in onStartCommand, go out as
 * intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and come
 * back through four inner receivers registered in onCreate. The fields savingFile, loadingFile and
 * queuedFile allow one save and one load per name at a time, and a load requested during a save
 * waits until the saver reports back. Downloads started here raise activeDownloads and hold the
 * service in the foreground; when the count drains to zero the map is saved if changed and the
 * notification is removed. A static registry keyed by filename shares maps between this service
 * and the helpers.
 */
package com.lanmerix.DrMyles.Munroa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients in two ways: bound clients call the AudioCacheController methods through the
 * LocalBinder from onBind, and started clients send action intents handled by onStartCommand. Both
 * paths end up working on the same cacheMap field.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheController {


    //-----------------------------------------------------------------------------------

    String currentFile = "";
    /**
     * Name of a load requested while a save was running; empty means nothing is waiting. There is
     * one slot, so a second request made during the same save replaces the first.
     */
    private String queuedFile = "";
    /**
     * Whether the queued load merges its file into the current one and deletes it.
     */
    private boolean queuedMergeAndDelete;

    /**
     * Cache file whose save is in flight, or empty when idle. It is null until onCreate registers
     * the saver receiver. startSave skips a repeat for this name, and the saver receiver ignores
     * results for any other name.
     */
    private String savingFile;
    /**
     * Cache file whose load is in flight, or empty when idle. loadFile skips a repeat for this
     * name, and the loader's CANCELLED and ERROR results count only when they name it.
     */
    private String loadingFile;

    /**
     * When non-null, receives every item status change after the STATUS_CHANGE broadcast for it
     * has been sent.
     */
    private AudioCacheController.AudioCacheListener listener;
    /**
     * Wall-clock milliseconds of the last item status change or completed load. hasChanged
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver acknowledged with SAVED, not the time the
     * acknowledgement arrived.
     */
    private long lastSavedTime;
    /**
     * When the save in flight started; its SAVED broadcast makes this the last saved time.
     */
    private long saveStartTime;

    /**
     * Static registry from cache filename to map, shared by every instance in the process and
     * created on first registration. ConcurrentHashMap rejects null keys and values, which is why
     * registerMap checks the name and turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;

    /**
     * Adds or replaces the map for a filename, or removes the entry when map is null. A null or
     * empty filename is ignored. For example, registerMap("a", m) followed by registerMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores as "notfound_" + filename in the private
     * "AudioCacheService" preferences. An empty name gives false. The name must be non-null,
     * because length() is called before any check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean flag = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                flag = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }

        return flag;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Sets the "notfound_" flag that isNotFound reads. apply() updates the in-memory preferences
     * at once and writes to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Both stamps start at 0, so a new instance reports no change until the first status change.
     * For example, a change at 1000 ms and an acknowledged save started at 1500 ms give false, and
     * a later change at 1600 ms gives true. lastSavedTime takes the time the acknowledged save
     * started, so a change made while a save is running still counts as unsaved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves the current file only when a status change or load happened after the last
     * acknowledged save started. Runs when downloads drain and in onDestroy.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Starts the saver for one cache file. Nothing happens for a null or empty name, a null map,
     * or a name already being saved. A different name replaces savingFile, so results for the
     * earlier save no longer match and are ignored by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver is started, so it is
                // already in the registry when the saver's intent is delivered.
                registerMap(filename, map);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the saver starts. A change made while the save runs gets a later
                // stamp, so after SAVED, hasChanged still returns true for it.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
      }

    /**
     * Handles the saver's three outcomes for the file in savingFile. Each outcome clears
     * savingFile and then starts any queued load. Only SAVED advances lastSavedTime and re-sends
     * the result under the AudioCache SAVED action.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the start time of the save rather than the current time, so changes
                    // made during the save stay unsaved.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts. After this, onStartCommand sends new
                    // LOAD_CACHE requests straight to loadFile instead of queuing them.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile itself empties queuedFile when it starts that name. The reset
                        // on the next line also drops the request when loadFile skipped it because
                        // the same name was already loading.
                        loadFile(queuedFile, queuedMergeAndDelete);
                        queuedFile = "";
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSavedTime as it was, so hasChanged keeps
                    // reporting the earlier changes and the next saveCurrent tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile, queuedMergeAndDelete);
                        queuedFile = "";
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A save failure is reported only as the generic error, with an empty FILE
                    // extra and no message.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile, queuedMergeAndDelete);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and itemListener depend on it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built once and reused. Values set on it persist between builds, so download() clears the
     * content text, while PROGRESS sets the text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads that put the service in the foreground. It is clamped at zero because a URI can
     * become pending through a DOWNLOADING broadcast without a matching increment. Reaching zero
     * triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;

    /**
     * URIs with downloads in progress. Set to null whenever a removal empties it, and isPending
     * treats null as "none pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the local path. It is attached to each map that becomes current.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String fromUri, String toLocalPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toLocalPath);
            } else {
                broadcastErrorFile(fromUri, getString(R.string.unable_to_delete_file, toLocalPath));
            }
        }
    };

    /**
     * Made with mapListener when the instance is constructed. onCreate attaches itemListener, and
     * onDestroy detaches both listeners and sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as the current map's listener. Each status change stamps lastChangeTime, sends
     * STATUS_CHANGE with the status name and key, then forwards the change to listener.
     */
    private AudioCacheController.AudioCacheListener itemListener =
            new AudioCacheController.AudioCacheListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
                    // This stamp is what makes hasChanged true, so that the next saveCurrent
                    // writes the map.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.STATUS", newStatus.name());
                    intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged(key, newStatus);
                    }
                }
            };

    //-----------------------------------------------------------------------------------
    // Simple broadcast methods

    final void saveFile(String filename) {
        // Saves the current map under the given name whether or not it changed; onStartCommand
        // applies the ONLY_IF_CHANGED check before calling this.
        startSave(filename, cacheMap);
     }

    /**
     * Uses the same ERROR action as broadcastErrorFile but carries an empty FILE and no
     * ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename argument also receives item URIs, for example from mapListener and the
     * downloader's ERROR branch.
     */
    final void broadcastErrorFile(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the action alone does not tell a
     * receiver which of the two it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for completed downloads, both those of the current map and those finished through the
     * updater.
     */
    final void broadcastDownloaded(String fromUri, String toLocalPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH", toLocalPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file was removed, by deleteCached or by a map's deletion event.
     */
    final void broadcastDeleted(String fromUri, String toLocalPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH", toLocalPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------

    final void loadFile(String filename) {
        // Plain load: the loaded map becomes current only if its name equals currentFile when
        // LOADED arrives.
        loadFile(filename, false);
    }

    /**
     * Starts the loader unless the name is null, empty or already loading. A different name
     * replaces loadingFile, so late CANCELLED or ERROR results for the earlier name are ignored.
     */
    final void loadFile(String filename, boolean mergeAndDelete) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", mergeAndDelete);
                loadingFile = filename;
                // Started as an ordinary service, unlike the saver and updater, which are started
                // as foreground services.
                startService(intent);
                // A direct load of the queued name makes the queued request redundant.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles the loader's results. LOADED either merges a registered map into the current one and
     * discards its file, or makes the loaded map current. FILE_NOT_FOUND and ERROR are reported
     * only for plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file
                        boolean fileNotFound = true;
                        // Skips merging the current file into itself.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.eventListener = mapListener;
                                map.listener = itemListener;
                                // merge is given the current map, and then the loaded map object
                                // becomes cacheMap and is registered under currentFile. The
                                // identity check avoids merging a map with itself.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFile, cacheMap);

                                // The merged file lives in the app's private files directory. It
                                // is deleted on a background task, and the deletion result is
                                // ignored.
                                File localFile = getFileStreamPath(filename);
                                final String localPath = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });
                                    task.execute(new String[] { localPath });
                                }

                                // Flags the merged name so that isNotFound reports true for it
                                // from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (audioCacheMaps != null) {
                                    // Drops the merged name from the registry, so getCacheMap
                                    // returns null for it afterwards.
                                    audioCacheMaps.remove(filename);
                                }

                                fileNotFound = false;
                            }
                        }
                        if (!fileNotFound) {
                            // The merged entries count as unsaved, so the next saveCurrent writes
                            // them under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the current file takes effect. For example, with
                        // currentFile "a", a cacheMap X and a map Y registered under "a",
                        // setCurrentFile merges X into Y and makes Y current.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared only on this path, after the load has been
                            // applied.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                // Only a cancellation for the load in flight is reported and clears loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only recorded in preferences. In a plain load
                // of the file in flight it becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped; only a plain load of the file in flight
                // reports them.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Makes filename current. With no registered map, an empty placeholder is registered and a
     * load is started; its LOADED result later comes back here with started true. If the loader
     * has by then replaced the registry entry, the placeholder is merged into the loaded map;
     * otherwise the lookup finds the placeholder itself and nothing is merged.
     */
    final void setCurrentFile(String filename, boolean started){
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.listener = itemListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.eventListener = mapListener;
            map.listener = itemListener;
            // With started false, a registered map replaces the current one without taking over
            // its entries.
            if (started) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.merge(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        // Set last in both paths. loadFile does not read currentFile, so the load started above is
        // unaffected by this order.
        currentFile = filename;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false for a null map, a null or empty URI, or no
     * connectivity.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A repeat request for a pending URI does nothing and reports success.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has disappeared falls through and is downloaded again;
            // overwrite true skips this check altogether.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String localPath = cacheMap.getLocalPath(fromUri);
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    // The item is marked READY and listeners get ALREADY_IN_CACHE with its path
                    // instead of a new download.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without connectivity nothing is queued, nothing is broadcast, and the call returns
            // false.
            if (ConnectivityChecker.isAvailable()) {
                // Setting QUEUED goes through the map, whose listener is itemListener, so the
                // change is stamped and broadcast as STATUS_CHANGE.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheFolder = new File(cacheMap.getCacheFolder());
                cacheFolder.mkdirs();
                // The new file name is stored before getLocalPath is read for TO_PATH, so the
                // downloader writes to the newly assigned name.
                String toFileName = cacheMap.newFileName(fromUri);
                cacheMap.setFileName(fromUri, toFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the request was made. The downloader
                // receiver compares it with currentFile to decide whether the result belongs to
                // the current map or goes to the updater.
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.OVERWRITE", false);
                ArrayList<String> rejectedMimeTypes = new ArrayList<String>();
                rejectedMimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable in the request to the
                // downloader.
                intent.putStringArrayListExtra("com.lanmerix.DrMyles.Munroa.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
                // Only a request that starts the downloader raises the counter and shows the
                // notification. The receivers lower it on DOWNLOADED, CANCELLED and ERROR.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // Every started download calls startForeground with the same id, so there is one
                // shared notification whose text is cleared here.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean downloadSimple(String fromUri) {
        // Plain download: no overwrite, no autoplay and no play intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String toLocalPath = cacheMap.getLocalPath(fromUri);
                    if (toLocalPath != null && toLocalPath.length() > 0) {
                        File localFile = new File(toLocalPath);
                        if (localFile.exists()) {

                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        // After the file is deleted, the entry is unflagged and
                                        // set back to READY before listeners hear DELETED.
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, toLocalPath);
                                    } else {
                                        broadcastErrorFile(fromUri, getString(R.string.unable_to_delete_file, toLocalPath));
                                    }
                                }
                            });

                            // Runs in the background; the method returns true before the file is
                            // actually gone.
                            task.execute(new String[] { toLocalPath });
                            return true;
                        } else {
                            // The file is already missing, so the entry is unflagged at once and
                            // no broadcast is sent.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //-----------------------------------------------------------------------------------

    final boolean isPending(String fromUri) {
        // A null set or null URI counts as not pending.
        if (pendingDownloads != null && fromUri != null) {
            return pendingDownloads.contains(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Built lazily with the "audio_cache" channel id that onCreate creates. It is ongoing and
     * alerts only once, so repeated progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set holds each URI once, so a repeated add for the same URI has no further effect.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    //-----------------------------------------------------------------------------------

    @Override
    public CacheItem getItem(String fromUri) {
        // Like the other delegating accessors below, returns an empty default once onDestroy has
        // set cacheMap to null: CacheItem.empty(), false or "", and the setters do nothing.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    @Override
    public String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        // Forwards the progress value to the map unchanged.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            // The flag sets the item's cached marker, the same one that downloads and deletions
            // set.
            cacheMap.setCached(fromUri, flag);
        }
    }

    //-----------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives the downloader's broadcasts. A result is applied to cacheMap when it was
         * requested for the current file or the current map already has the URI. cacheMap is
         * non-null here because onDestroy unregisters the receivers before clearing it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.AUDIO_CACHE_FILENAME");
            // False when the request carried no cache filename or was made while another file was
            // current.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            if ("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toLocalPath = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download that reports DOWNLOADING becomes pending even if it was not
                        // started by download(); no foreground count is added for it.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toLocalPath);
                    }
                }
            }
            if ("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toLocalPath = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH");
                        // The cached flag is set before the status changes to DOWNLOADED.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // The play intent is fired only when AUTOPLAY was requested; a
                                    // cancelled PendingIntent is ignored.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because
                        // isPending would be false afterwards.
                        boolean shouldDecrement = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toLocalPath);
                        if (shouldDecrement) {
                            activeDownloads--;
                            // For example, with two downloads active, the first completion leaves
                            // 1 and the second leaves 0, which saves the map if it changed and
                            // removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is passed to the updater. This runs even
                    // when the current map also had the URI and was updated above.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        final String toLocalPath = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toLocalPath != null && toLocalPath.length() > 0) {
                                    Intent updaterIntent =
                                            new Intent(
                                                    "com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheUpdater.class);
                                    // All of the downloader's extras, including AUTOPLAY and
                                    // AUTOPLAY_INTENT, are copied; the explicit puts that follow
                                    // override any extras with the same keys.
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.PATH", toLocalPath);
                                    // Started as a foreground service through ContextCompat, as
                                    // the saver is.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Missing extras read as 0. setProgress takes ints, so both byte counts
                        // are narrowed with (int) casts.
                        long progressBytes = intent.getLongExtra("com.lanmerix.DrMyles.Munroa.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.lanmerix.DrMyles.Munroa.extra.TOTAL_BYTES", 0L);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH");
                        if (toPath != null) {
                            filename = toPath;
                            // Shows only the last path segment, trying '/' and then '\\'. For
                            // example, "/files/cache/a.mp3" becomes "a.mp3", and a path with
                            // neither separator is shown whole.
                            int inx = toPath.lastIndexOf('/');
                            if (inx < 0) {
                                inx = toPath.lastIndexOf('\\');
                            }
                            if (inx >= 0) {
                                filename = toPath.substring(inx + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The foreground count is lowered only for downloads started for the
                        // current file or still pending, matching the DOWNLOADED branch.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded in the ERROR_MESSAGE extra,
                        // with the URI in FILE. Otherwise a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's message is forwarded with the URI in FILE.
                            broadcastErrorFile(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Same drain rule as CANCELLED: remove the pending URI, lower the count,
                        // and on zero save and leave the foreground.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader starts writing an item of the current map.
     */
    void broadcastDownloading(String fromUri, String toLocalPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH", toLocalPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater's results for downloads recorded in a file other than the current one.
     * Results are keyed by KEY, the URI, and carry the path in PATH, as set in the intent sent to
     * the updater. Only keys still pending affect the pending set and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // A pending key is finished here and lowers the foreground count. A key that
                    // is not pending is only announced as downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update sends no broadcast; it only releases the pending entry
                    // and the foreground count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is not broadcast either; it only releases the pending entry
                    // and the foreground count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, so the null checks
     * in onCreate and onDestroy register and unregister each one once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * localBroadcastManager is fetched first because the receivers and itemListener send through
     * it. The channel is created before any notification uses it. It exists only on Android O and
     * later, has low importance, is hidden on the lock screen, and shows no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one, so itemListener is
        // not attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.listener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with no save in flight, so the first startSave is not skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting with no load in flight, so the first loadFile is not skipped.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them had
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast can act on cacheMap while it is torn down.
     * savingFile is cleared before saveCurrent, so the final save is not skipped as a duplicate.
     * The save runs before cacheMap is cleared because startSave reads and registers it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cacheMap != null) {
            // Detached because the map can remain in the static registry after this service is
            // gone, and it should not call back into it.
            cacheMap.listener = null;
            cacheMap.eventListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; the intent and its action must be non-null, because
     * action.equals is called first. START and SET_ITEM only start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanmerix.DrMyles.Munroa.AudioCache.action.START")) {
        } else if ("com.lanmerix.DrMyles.Munroa.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
            // A missing name falls back to currentFile. If both are empty, startSave ignores the
            // request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean ifChanged = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the file is saved unconditionally; with it, only when
            // hasChanged is true.
            if (!ifChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if ("com.lanmerix.DrMyles.Munroa.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", false);
            // During a save the load waits in the single queue slot. For example, LOAD_CACHE "b"
            // and then "c" during one save leave only "c", which starts when the saver reports
            // back.
            if (savingFile != null && savingFile.length() > 0) {
                queuedFile = filename;
                queuedMergeAndDelete = mergeAndDelete;
            } else {
                loadFile(filename, mergeAndDelete);
            }
        } else if ("com.lanmerix.DrMyles.Munroa.AudioCache.action.SET_ITEM".equals(action)) {
        } else if ("com.lanmerix.DrMyles.Munroa.AudioCache.action.DOWNLOAD".equals(action)) {
            // The boolean result of download is not used on this path.
            download(
                    intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT"));
        } else if ("com.lanmerix.DrMyles.Munroa.AudioCache.action.DELETE".equals(action)) {
            deleteCached(intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    //-----------------------------------------------------------------------------------

}
