/*
 * Tests AudioCacheService downloads against a real local HTTP server, running one started helper
 * service at a time. setUp serves audio, an HTML page or a 404 by path, reaches the cache service
 * through its LocalBinder and records broadcasts by name. Each test asks for a download, runs
 * FileDownloader and, when the current cache file changes, AudioCacheLoader, AudioCacheUpdater and
 * AudioCacheSaver in turn with StartedServices.runNext, then checks the item's status, the cached
 * file, the broadcasts and whether the play intent was sent. The server's port, the service and
 * the play intent are set in setUp and shared by every helper.
 */
package com.lanmerix.DrMyles.Munroa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Plain ASCII, so its 15 characters are also 15 bytes and the progress checks can compare byte
     * counts with length().
     */
    private static final String AUDIO = "ID3 audio bytes";
    private static final String EXTRA = "com.lanmerix.DrMyles.Munroa.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ReceivedBroadcasts broadcasts;
    /**
     * Written by the server's handler thread and read by the test thread, so it is volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private PendingIntent play;

    /** Serves AUDIO as audio/mpeg, a page for *.html, and 404 for /missing*. */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back by url, so no fixed port has to be
        // free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Keeps the request's Accept header so a test can check what the downloader asked
                // for.
                accept = exchange.getRequestHeaders().getFirst("Accept");
                boolean page = path.endsWith(".html");
                byte[] body = (page ? "<html></html>" : AUDIO).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The content length sent is the body's length, so the downloader can report a
                // total; any path starting with /missing gets 404 along with the audio body.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String prefix = "com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.";
        broadcasts = new ReceivedBroadcasts("com.lanmerix.DrMyles.Munroa.FileDownloader.broadcast.PROGRESS",
                prefix + "DOWNLOADING", prefix + "DOWNLOADED", prefix + "ERROR", prefix + "ALREADY_IN_CACHE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Gets the service through its binder as a bound client would; the cast is unchecked
        // because the type parameter is erased at run time.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // A broadcast PendingIntent with action "play", whose appearance among the app's sent
        // broadcasts shows that autoplay happened.
        play = PendingIntent.getBroadcast(app, 0, new Intent("play"), 0);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the receivers go, and the server stops at once with no
        // wait.
        controller.destroy();
        broadcasts.unregister();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent last(String name) {
        return broadcasts.last(name);
    }

    private String playSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Gives the action of the latest broadcast the app sent, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadActionFetchesIntoTheCacheAndPlays() throws IOException {
        String uri = url("/music/a.mp3");
        Intent intent = new Intent("com.lanmerix.DrMyles.Munroa.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        controller.withIntent(intent).startCommand(0, 1);
        // Starting the command only queues the item; nothing is fetched until the downloader is
        // run.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
        StartedServices.runNext(FileDownloader.class);

        // The downloader asked for any audio type.
        assertEquals("audio/*", accept);
        assertEquals(uri, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent progress = last("PROGRESS");
        // The last progress broadcast reports 15 bytes done of 15.
        assertEquals(AUDIO.length(), progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length(), progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = service.getLocalPath(uri);
        // The cached file is named after the URL's last path segment.
        assertTrue(path.endsWith("/a.mp3"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO, read(path));
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("play", playSent());
        // Once the download is done the service is no longer in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws IOException {
        String uri = url("/b.mp3");
        service.downloadSimple(uri);
        StartedServices.runNext(FileDownloader.class);
        String path = service.getLocalPath(uri);

        // A second simple download of a cached URL still returns true, but it starts no service
        // and only reports ALREADY_IN_CACHE once the main looper runs.
        assertTrue(service.downloadSimple(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // After the cache hit the status is READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // This call, with true second and no play intent, fetches the same URL again and rewrites
        // the file, and no play broadcast follows.
        assertTrue(service.download(uri, true, false, null));
        StartedServices.runNext(FileDownloader.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(AUDIO, read(service.getLocalPath(uri)));
        assertNull(playSent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadSetsErrorWithTheDownloadersMessage() {
        // Each pair is a path and a text the error message must contain: the HTTP status for a
        // missing file and the content type for a page that is not audio.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.html", "text/html"}};
        for (String[] c : cases) {
            String uri = url(c[0]);
            service.downloadSimple(uri);
            StartedServices.runNext(FileDownloader.class);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isInCache(uri));
            assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(c[1]));
            // No case may produce a DOWNLOADED broadcast, not even an earlier one.
            assertNull(last("DOWNLOADED"));
        }
    }

    @Test
    public void downloadFinishingAfterTheFileChangedIsRecordedByTheUpdater() throws IOException {
        String uri = url("/c.mp3");
        service.setCurrentFile("download-first.cache", false);
        // Each change of current file starts an AudioCacheLoader, which is run here before the
        // download is asked for.
        StartedServices.runNext(AudioCacheLoader.class);
        service.download(uri, false, true, play);
        // Switching files while the download is still queued is the case under test: the finished
        // download no longer belongs to the current map.
        service.setCurrentFile("download-second.cache", false);
        StartedServices.runNext(FileDownloader.class);
        StartedServices.runNext(AudioCacheLoader.class);
        // Finishing the download alone broadcasts nothing while its map is not the current one.
        assertNull(last("DOWNLOADED"));
        // Running the updater brings the DOWNLOADED broadcast and the play intent.
        StartedServices.runNext(AudioCacheUpdater.class);

        assertTrue(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH").endsWith("/c.mp3"));
        assertEquals("play", playSent());
        // The current, second map never gets the item.
        assertFalse(service.hasItem(uri));
        // Reading the first file back from disk shows the item saved there as downloaded, with the
        // served bytes at its local path.
        AudioCacheMap first = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(app.openFileInput("download-first.cache"));
        first.read(in);
        in.close();
        assertTrue(first.isInCache(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
        assertEquals(AUDIO, read(first.getLocalPath(uri)));
        // The last download ending saves the changed current map.
        StartedServices.runNext(AudioCacheSaver.class);
    }
}
