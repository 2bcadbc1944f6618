package com.lanmerix.DrMyles.Munroa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and reports
 * SAVED or ERROR by local broadcast. Started as a foreground service, it shows a notification on
 * the "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Distinct from R.id.audio_download_notification, so the download notice stays.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notice that a cache helper service shows on the "audio_cache" channel while it works.
     */
    static Notification workNotification(Context context, int icon) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the cache file filename in the app's private files.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, workNotification(this, android.R.drawable.ic_menu_save));

        String filename = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME");
        String result = "com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                writeFile(this, filename, map);
                result = "com.lanmerix.DrMyles.Munroa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ioe) {
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        stopForeground(true);
    }
}
