package com.lanmerix.DrMyles.Munroa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH and reports through local broadcasts. Every broadcast carries the
 * extras the downloader was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.TO_PATH");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.lanmerix.DrMyles.Munroa.extra.UNACCEPTABLE_MIME_TYPES");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(
                createBroadcast(intent, "com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // Parameters such as "; charset=utf-8" are dropped before the type is compared.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(toPath);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        Intent progressIntent =
                                createBroadcast(intent, "com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progressIntent);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            localBroadcastManager.sendBroadcast(
                    createBroadcast(intent, "com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException ioe) {
            Intent errorIntent = createBroadcast(intent, "com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.ERROR");
            errorIntent.putExtra("com.lanmerix.DrMyles.Munroa.extra.ERROR_MESSAGE", ioe.getMessage());
            localBroadcastManager.sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(Intent startIntent, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }
}
