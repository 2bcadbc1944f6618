package com.lanmerix.DrMyles.Munroa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when another file has become
 * current meanwhile. Runs in the foreground while it works and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Distinct from R.id.audio_download_notification and from AudioCacheSaver's id.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this, android.R.drawable.stat_notify_sync));

        if ("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }

        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.KEY");
        String path = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.PATH");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.KEY", key);
        try {
            // The registered map comes first, then the file, then a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.readFile(this, filename, map);
                } catch (FileNotFoundException fnfe) {
                }
            }
            map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            resultIntent.setAction("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.PATH", path);
            resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY", false));
            resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.lanmerix.DrMyles.Munroa.extra.AUTOPLAY_INTENT"));
        } catch (IOException ioe) {
            resultIntent.setAction("com.lanmerix.DrMyles.Munroa.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
