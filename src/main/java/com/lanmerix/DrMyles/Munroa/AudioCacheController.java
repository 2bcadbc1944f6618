package com.lanmerix.DrMyles.Munroa;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheController {

    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isInCache(String fromUri);

    String getLocalPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemFlag(String fromUri, boolean flag);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean downloadSimple(String fromUri);

    boolean deleteCached(String fromUri);
}
