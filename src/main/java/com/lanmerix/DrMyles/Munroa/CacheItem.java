package com.lanmerix.DrMyles.Munroa;

/**
 * One entry of the cache map, keyed by its URI: the name of its file in the cache folder, whether
 * that file holds the download, and the status and progress of the download.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    /**
     * The item for "no such entry": no file, not cached, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
