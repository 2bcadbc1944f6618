/*
 * Exercises AudioCacheService under Robolectric in two ways: by calling the bound instance
 * directly and by sending start intents. The loader and saver services that it starts are then run
 * one at a time with StartedServices, and the local broadcasts that ReceivedBroadcasts recorded
 * are checked. Each test gets a new service in setUp and destroys it in tearDown. Before adding
 * items, a test first makes a cache file current. The helpers build intents from fixed action and
 * extra prefixes and write cache files through AudioCacheMap.
 */
package com.lanmerix.DrMyles.Munroa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Two distinct URIs, so a test can tell an entry read from a file apart from one set in
     * memory, or a file that deletes from one that does not.
     */
    private static final String A = "http://localhost/a.mp3";
    private static final String B = "http://localhost/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ReceivedBroadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        String prefix = "com.lanmerix.DrMyles.Munroa.AudioCache.broadcast.";
        // The receiver is registered before the service is created, so broadcasts sent while it
        // starts up are recorded too; last() matches on the word after ".broadcast.".
        broadcasts = new ReceivedBroadcasts(prefix + "LOADED", prefix + "SAVED", prefix + "DELETED", prefix + "ERROR",
                prefix + "STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a LocalBinder; the unchecked cast is why setUp suppresses warnings,
        // and the service it yields is the instance the tests call directly.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.unregister();
    }

    private Intent last(String name) {
        return broadcasts.last(name);
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.lanmerix.DrMyles.Munroa.AudioCache.action." + action);
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra." + extra, value);
        // The intent reaches onStartCommand with flags 0 and start id 1; idling the main looper
        // afterwards delivers any broadcasts it posted before the caller checks them.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a cache file holding uri cached as fileName. */
    private void writeCacheFile(String name, String uri, String fileName) throws Exception {
        // The map is built with null and used only to serialise: uri gets fileName and is marked
        // cached, so a later load sees it as in the cache.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, fileName);
        map.setCached(uri, true);
        DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE));
        map.write(out);
        out.close();
    }

    /** Makes name current; with no such file the loader finds none. */
    private void setCurrent(String name) {
        // The loader that this starts is run at once, so the steps that follow see the loaded map,
        // or the map made here when no file exists.
        service.setCurrentFile(name, false);
        StartedServices.runNext(AudioCacheLoader.class);
    }

    @Test
    public void currentFileLoadsAndTakesInEntriesGatheredMeanwhile() throws Exception {
        writeCacheFile("current.cache", A, "a.mp3");
        service.setCurrentFile("current.cache", false);
        // B is set after the file is made current but before the loader runs, so the test checks
        // that an entry gathered during the load survives it and is broadcast as STATUS_CHANGE.
        service.setItemStatus(B, CacheItem.CacheStatus.QUEUED);
        StartedServices.runNext(AudioCacheLoader.class);

        assertEquals("current.cache", last("LOADED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME"));
        assertTrue(service.isInCache(A));
        // The service's map is the same object that getCacheMap returns for the file name, not
        // just an equal one.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(B).status);
        Intent statusChange = last("STATUS_CHANGE");
        assertEquals(B, statusChange.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILE"));
        assertEquals("QUEUED", statusChange.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.STATUS"));
    }

    @Test
    public void loadWithMergeAndDeleteFoldsTheOtherFileIn() throws Exception {
        // main.cache does not exist, so it stays current with an empty map to which B is then
        // added.
        setCurrent("main.cache");
        service.setItemStatus(B, CacheItem.CacheStatus.QUEUED);
        writeCacheFile("old.cache", A, "a.mp3");

        Intent intent = new Intent("com.lanmerix.DrMyles.Munroa.AudioCache.action.LOAD_CACHE");
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", "old.cache");
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", true);
        controller.withIntent(intent).startCommand(0, 1);
        // The loader runs first, then finishTasks waits for any AsyncTask it started; LOADED names
        // the merged file while the current map stays the one for main.cache.
        StartedServices.runNext(AudioCacheLoader.class);
        StartedServices.finishTasks();

        assertEquals("old.cache", last("LOADED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME"));
        assertTrue(service.isInCache(A));
        assertTrue(service.hasItem(B));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("main.cache"));
        // After the merge the old file is gone from disk and isNotFound reports it so.
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
    }

    @Test
    public void saveWritesTheFileThenStartsTheLoadQueuedBehindIt() throws Exception {
        setCurrent("saved.cache");
        // A is flagged and marked DOWNLOADED so the save has an entry to write.
        service.setItemFlag(A, true);
        service.setItemStatus(A, CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "");
        start("LOAD_CACHE", "FILENAME", "saved.cache");
        assertEquals(1, shadowOf(app).getAllStartedServices().size()); // the load waits for the save
        // Running the saver is what lets the queued load start; the saved file is then read back
        // into a new AudioCacheMap to check that A kept its status.
        StartedServices.runNext(AudioCacheSaver.class);

        assertEquals("saved.cache", last("SAVED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(app.openFileInput("saved.cache"));
        saved.read(in);
        in.close();
        assertTrue(saved.isInCache(A));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(A).status);
        StartedServices.runNext(AudioCacheLoader.class);
        assertEquals("saved.cache", last("LOADED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME"));

        // A merge queued behind a save still merges and deletes.
        writeCacheFile("old.cache", B, "b.mp3");
        start("SAVE_CACHE", "FILENAME", "");
        Intent merge = new Intent("com.lanmerix.DrMyles.Munroa.AudioCache.action.LOAD_CACHE");
        merge.putExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME", "old.cache");
        merge.putExtra("com.lanmerix.DrMyles.Munroa.extra.MERGE_AND_DELETE", true);
        controller.withIntent(merge).startCommand(0, 1);
        // runNext asserts the class of each started service in order, so this proves the saver
        // came before the merging loader.
        StartedServices.runNext(AudioCacheSaver.class);
        StartedServices.runNext(AudioCacheLoader.class);
        StartedServices.finishTasks();
        assertEquals("old.cache", last("LOADED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILENAME"));
        assertTrue(service.isInCache(B));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        setCurrent("delete.cache");
        for (String uri : new String[] {A, B}) {
            // Each URI gets a file name from newFileName, so getLocalPath gives a real path for
            // it.
            service.cacheMap.setFileName(uri, service.cacheMap.newFileName(uri));
            service.setItemFlag(uri, true);
            service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        }
        File a = new File(service.getLocalPath(A));
        a.getParentFile().mkdirs();
        assertTrue(a.createNewFile());
        // A non-empty directory at B's path cannot be deleted.
        File b = new File(service.getLocalPath(B));
        assertTrue(new File(b, "inside").mkdirs());

        // A is deleted through a start intent and B through the bound method; in both cases the
        // outcome arrives only after finishTasks.
        start("DELETE", "FROM_URI", A);
        StartedServices.finishTasks();
        assertEquals(A, last("DELETED").getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FROM_URI"));
        assertFalse(a.exists());
        assertFalse(service.isInCache(A));
        // A successful delete clears the cached mark and puts the item back to READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(A).status);

        // deleteCached returns true even though this delete will fail; the failure comes later as
        // an ERROR broadcast that carries the path, and B stays in the cache.
        assertTrue(service.deleteCached(B));
        StartedServices.finishTasks();
        Intent error = last("ERROR");
        assertEquals(B, error.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, b.getPath()),
                error.getStringExtra("com.lanmerix.DrMyles.Munroa.extra.ERROR_MESSAGE"));
        assertTrue(service.isInCache(B));
    }

    @Test
    public void missingFileKeepsTheFreshMapAndSavesOnlyAfterAChange() throws Exception {
        service.setCurrentFile("missing.cache", false);
        AudioCacheMap fresh = service.cacheMap;
        // No missing.cache exists, so the loader reports an ERROR, yet the map made by
        // setCurrentFile stays both current and registered under that name.
        StartedServices.runNext(AudioCacheLoader.class);
        assertNotNull(last("ERROR"));
        assertSame(fresh, service.cacheMap);
        assertSame(fresh, AudioCacheService.getCacheMap("missing.cache"));

        Intent intent = new Intent("com.lanmerix.DrMyles.Munroa.AudioCache.action.SAVE_CACHE");
        intent.putExtra("com.lanmerix.DrMyles.Munroa.extra.ONLY_IF_CHANGED", true);
        controller.withIntent(intent).startCommand(0, 1);
        // With ONLY_IF_CHANGED and nothing changed since the load, no saver is started.
        assertNull(shadowOf(app).getNextStartedService());

        // A directory where the file goes makes the save fail.
        app.getFileStreamPath("missing.cache").mkdirs();
        // Earlier broadcasts are cleared so that last() sees only those of this save attempt.
        broadcasts.received.clear();
        // This status change leaves the map unsaved, so the save below does start a saver.
        service.setItemStatus(A, CacheItem.CacheStatus.QUEUED);
        controller.withIntent(intent).startCommand(0, 1);
        StartedServices.runNext(AudioCacheSaver.class);
        assertNotNull(last("ERROR"));
        assertNull(last("SAVED"));

        // A change made while a save runs still counts as unsaved once it is acknowledged.
        app.getFileStreamPath("missing.cache").delete();
        controller.withIntent(intent).startCommand(0, 1);
        // The clock is let advance so that the status change falls after the save was requested
        // but before the saver runs.
        Thread.sleep(5);
        service.setItemStatus(A, CacheItem.CacheStatus.DOWNLOADING);
        StartedServices.runNext(AudioCacheSaver.class);
        assertNotNull(last("SAVED"));
        // Because that change came after the save was requested, a second ONLY_IF_CHANGED save
        // still starts a saver; runNext fails if none was started.
        controller.withIntent(intent).startCommand(0, 1);
        StartedServices.runNext(AudioCacheSaver.class);
    }
}
