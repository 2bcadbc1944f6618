package com.lanmerix.DrMyles.Munroa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map, registers it with
 * AudioCacheService and reports by local broadcast. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE as the loader was started with them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file filename from the app's private files into map. A missing file throws
     * FileNotFoundException.
     */
    static void readFile(Context context, String filename, AudioCacheMap map) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            readFile(this, filename, map);
            AudioCacheService.registerMap(filename, map);
            result = "com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException fnfe) {
            result = "com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ioe) {
            result = "com.lanmerix.DrMyles.Munroa.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
        resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
