package com.lanmerix.DrMyles.Munroa;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache map: URI -> CacheItem. Every access holds the map's lock, so the helper services can
 * use it from their worker threads. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface CacheEventListener {
        void onFileDeleted(String fromUri, String toLocalPath, boolean result);
    }

    /**
     * Told of every status change.
     */
    volatile AudioCacheController.AudioCacheListener listener;
    /**
     * Told when the map deletes a file.
     */
    volatile CacheEventListener eventListener;

    private final Map<String,CacheItem> items = new HashMap<String,CacheItem>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The entry for uri, created when absent. The caller holds the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getLocalPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getCacheFolder() + "/" + item.fileName;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.AudioCacheListener l = listener;
        if (changed && l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /**
     * A different new name deletes the entry's old file where one exists, and eventListener is told
     * the result.
     */
    public void setFileName(String uri, String fileName) {
        String oldPath = "";
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
                oldPath = getCacheFolder() + "/" + item.fileName;
            }
            item.fileName = fileName;
        }
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && oldFile.exists()) {
            boolean result = oldFile.delete();
            CacheEventListener l = eventListener;
            if (l != null) {
                l.onFileDeleted(uri, oldPath, result);
            }
        }
    }

    /**
     * A file name for uri's download, from its last path segment, that no entry uses yet:
     * "a.mp3", then "a_1.mp3", "a_2.mp3" and so on.
     */
    public synchronized String newFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; isUsed(fileName); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    private boolean isUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public String getCacheFolder() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.lanmerix.DrMyles.Munroa/cache";
    }

    /**
     * Copies the other map's entries in, replacing this map's for the same URI.
     */
    public void merge(AudioCacheMap other) {
        List<String> keys = new ArrayList<String>();
        List<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                CacheItem copy = new CacheItem();
                copy.fileName = entry.getValue().fileName;
                copy.cached = entry.getValue().cached;
                copy.status = entry.getValue().status;
                copy.progress = entry.getValue().progress;
                keys.add(entry.getKey());
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                items.put(keys.get(i), copies.get(i));
            }
        }
    }

    /**
     * Reads what write wrote: the count, then for each entry its URI, file name, cached flag,
     * status name and progress.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }
}
