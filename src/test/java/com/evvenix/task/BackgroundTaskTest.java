/*
 * Checks BackgroundTask in two cases. Work runs on a thread other than the main one, and its
 * result is delivered on the main looper's thread. A task cancelled before it runs never calls
 * doInBackground.
 */
package com.evvenix.task;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void workRunsOffTheMainThreadAndItsResultArrivesOnIt() throws Exception {
        // The arrays let the anonymous subclass hand back values the test can read.
        final Thread[] threads = new Thread[2];
        final String[] result = new String[1];
        new BackgroundTask<String, Void, String>() {
            protected String doInBackground(String... params) {
                threads[0] = Thread.currentThread();
                return params[0] + "!";
            }

            protected void onPostExecute(String value) {
                threads[1] = Thread.currentThread();
                result[0] = value;
            }
        }.execute("done");
        // onPostExecute arrives through the main looper, which waitFor idles between polls.
        waitFor(() -> result[0] != null);
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
        assertEquals("done!", result[0]);
    }

    @Test
    public void aTaskCancelledBeforeItRunsDoesNothing() {
        final boolean[] ran = new boolean[1];
        BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                ran[0] = true;
                return null;
            }
        };
        task.cancel();
        // run is called directly on the test thread. Idling the looper afterwards would run
        // anything the task had posted.
        task.run();
        ShadowLooper.idleMainLooper();
        assertFalse(ran[0]);
    }
}
