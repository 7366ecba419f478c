/*
 * Checks the shared database from both sides. SettingsHelper creates and stores the user id in
 * UserSettings row 1, and a value already there is kept. SqlAdapter recovers from a closed handle
 * and is rebuilt after onDestroy. Rows written through the Cordova SQLitePlugin, as the page would
 * write them, appear in SqlAdapter.getAllLogs, which shows both reach the same database file.
 */
package org.apache.wildflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.apache.wildflower.Helpers.SettingsHelper;
import org.apache.wildflower.Helpers.SqlAdapter;
import org.apache.wildflower.Models.Log;
import org.json.JSONArray;
import org.junit.Test;
import org.pgsqlite.SQLitePlugin;
import org.robolectric.Robolectric;

public class DatabaseTest extends AppHost {

    private String storedUserId() {
        return DatabaseUtils.stringForQuery(database(), "SELECT userId FROM UserSettings WHERE id = ?", new String[]{"1"});
    }

    @Test
    public void userIdIsMadeOnceAndCopiedIntoAnEmptySettingsRow() {
        // An empty userId counts as unset, so getUserId makes an id and writes it into this row.
        database().execSQL("INSERT INTO UserSettings (id, userId) VALUES (?, ?)", new Object[]{1, ""});
        String userId = SettingsHelper.getUserId(context);

        // Parsing with UUID.fromString and printing again gives back the same text only for a
        // canonical UUID string.
        assertEquals(userId, UUID.fromString(userId).toString());
        // A second call returns the same id, so the id is made only once.
        assertEquals(userId, SettingsHelper.getUserId(context));
        assertEquals(userId, storedUserId());
    }

    @Test
    public void userIdLeavesASetSettingsRow() {
        // A non-empty userId is left as it is.
        database().execSQL("INSERT INTO UserSettings (id, userId) VALUES (?, ?)", new Object[]{1, "web-user"});
        SettingsHelper.getUserId(context);

        assertEquals("web-user", storedUserId());
    }

    @Test
    public void adapterReopensAClosedHandleAndIsRebuiltAfterDestroy() {
        SqlAdapter sql = SqlAdapter.getInstance(context);
        queue("a", "{}");
        // The handle is closed behind the adapter's back. getAllLogs still returns the row, which
        // shows the adapter reopens the handle.
        sql.getDatabase().close();

        assertEquals(1, sql.getAllLogs().size());
        sql.onDestroy();
        // After onDestroy, getInstance builds a new adapter rather than returning the old one.
        assertNotSame(sql, SqlAdapter.getInstance(context));
    }

    /** Hands the plugin's reply back to the test, as the web view would to the page. */
    static class Reply extends CallbackContext {
        /**
         * Opens on the first result. The plugin may answer from another thread, so result is
         * volatile.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile PluginResult result;

        Reply() {
            // No web view is given. It is never reached, because sendPluginResult is overridden.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            done.countDown();
        }

        void assertOk() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // getStatus returns an int, so it is compared with the ordinal of OK.
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        }
    }

    @Test
    public void webSideWritesThroughThePluginIntoTheSameDatabase() throws Exception {
        SqlAdapter sql = SqlAdapter.getInstance(context);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SQLitePlugin plugin = new SQLitePlugin();
        // The plugin is initialized with a null web view, like Reply.
        plugin.privateInitialize("SQLitePlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());

        Reply opened = new Reply();
        // The database must be opened by name before any batch can name it in dbargs.
        plugin.execute("open", new JSONArray("[{\"name\": \"Database.db\"}]"), opened);
        opened.assertOk();
        Reply inserted = new Reply();
        // The batch gives dbargs.dbname plus a list of executes, each with a qid, a SQL string and
        // its params. The data param is a JSON string.
        plugin.execute("executeSqlBatch", new JSONArray("[{\"dbargs\": {\"dbname\": \"Database.db\"}, \"executes\": [{\"qid\": \"1\","
                + " \"sql\": \"INSERT INTO Log (item_id, action, time, data) VALUES (?, ?, ?, ?)\","
                + " \"params\": [\"w1\", \"page_view\", \"42\", \"{\\\"page\\\": \\\"home\\\"}\"]}]}]"), inserted);
        inserted.assertOk();
        // The plugin is shut down before the adapter reads the rows.
        plugin.onDestroy();

        List<Log> logs = sql.getAllLogs();
        assertEquals(1, logs.size());
        // The Log model exposes item_id as id and time as timestamp.
        assertEquals("w1", logs.get(0).id);
        assertEquals("page_view", logs.get(0).action);
        assertEquals("42", logs.get(0).timestamp);
    }
}
