/*
 * Base for the Robolectric tests. Before each test it starts an HttpServer on a free loopback port
 * and points NetworkHelper's events endpoint at it. The handler parses each request body as JSON
 * into uploads and replies with whatever status holds at that moment, so a test can switch between
 * 200 and 500 between calls. After each test the server stops and the shared SqlAdapter is
 * destroyed. The helpers read and seed the adapter's own database.
 */
package org.apache.wildflower;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.Helpers.SqlAdapter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a collector on 127.0.0.1 that keeps every upload and answers with
 * {@code status}, a fresh database adapter, and a wait for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected final Application context = RuntimeEnvironment.getApplication();
    /**
     * Server handler threads add to this list while the test thread reads it, hence a concurrent
     * list.
     */
    protected final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by server threads, so it is volatile.
     */
    protected volatile int status = 200;
    private HttpServer server;

    @Before
    public void startCollector() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the endpoint is set
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/collector/events", exchange -> {
            try {
                uploads.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Handlers may only throw IOException, so a body that is not JSON is wrapped and
                // is never added to uploads.
                throw new java.io.IOException(e);
            }
            // A length of -1 means no response body, so the app always sees an empty reply.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        NetworkHelper.setEventsEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/collector/events");
    }

    @After
    public void stopCollector() {
        server.stop(0);
        // The adapter is one per process; each test starts with its own database.
        if (SqlAdapter.isInstanceExist()) {
            SqlAdapter.getInstance(context).onDestroy();
        }
    }

    /** The first action of the newest upload. */
    protected JSONObject lastAction() throws Exception {
        // Fails if nothing has been uploaded yet. It expects the body to carry an "actions" array.
        return uploads.get(uploads.size() - 1).getJSONArray("actions").getJSONObject(0);
    }

    protected SQLiteDatabase database() {
        return SqlAdapter.getInstance(context).getDatabase();
    }

    /** Queues an event as the web side does. */
    protected void queue(String itemId, String data) {
        // The action and time are fixed at "tap" and "1000". The data may be null.
        database().execSQL("INSERT INTO Log (item_id, action, time, data) VALUES (?, ?, ?, ?)",
                new Object[]{itemId, "tap", "1000", data});
    }

    protected long queued() {
        return DatabaseUtils.queryNumEntries(database(), "Log");
    }

    /** Waits for the AsyncTasks started so far, then delivers their results on the main thread. */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this latch opens only
        // after every AsyncTask already queued through execute() has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, so idling it delivers the results. Without
        // this step, results would still be pending when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
