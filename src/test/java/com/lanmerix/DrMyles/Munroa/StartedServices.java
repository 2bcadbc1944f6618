/*
 * Stands in for the system when the code under test starts services or AsyncTasks, since
 * Robolectric only records started services. runNext takes the next recorded intent and runs that
 * service to completion, and finishTasks waits for the background tasks. Both then idle the main
 * looper, so posted broadcasts and task results reach their receivers before the test checks them.
 */
package com.lanmerix.DrMyles.Munroa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the services and tasks that the code under test starts, as the system would. */
final class StartedServices {

    /** Runs the next started service, which must be a cls, then delivers its broadcasts. */
    static <T extends IntentService> T runNext(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The test fails if the next started service is of another class, and also when none was
        // started, because intent is then null.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // create, handleIntent and destroy run the whole life of the service on the test thread.
        T service = Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Waits for the AsyncTasks started so far to finish, then delivers their results. */
    static void finishTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this runnable runs only once every task
        // queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The wait is capped at ten seconds and its result is not checked.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
