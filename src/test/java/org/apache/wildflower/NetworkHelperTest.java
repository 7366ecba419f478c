/*
 * Tests NetworkHelper against the AppHost collector. The session count in "WFPrefs" rises only on
 * a 200 reply. A session end stops later uploads. Queued rows go out fifteen at a time, oldest
 * first, and are deleted only on a 200. An unreachable collector keeps the rows. The upload body
 * carries the user, app, device and settings fields.
 */
package org.apache.wildflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.net.ServerSocket;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.Helpers.SettingsHelper;
import org.apache.wildflower.Helpers.SqlAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkHelperTest extends AppHost {

    private SharedPreferences prefs() {
        // The preferences file where session_count is read.
        return context.getSharedPreferences("WFPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void sessionStartIsFirstLaunchUntilA200Counts() throws Exception {
        NetworkHelper helper = new NetworkHelper(context);
        status = 500;
        // The reply status is returned as is. A 500 leaves session_count at 0.
        assertEquals(500, helper.postLogSessionStart());
        assertEquals(0, prefs().getInt("session_count", 0));

        status = 200;
        assertEquals(200, helper.postLogSessionStart());
        assertEquals("session_start", lastAction().getString("action"));
        // The flag is the string "true", because the earlier failed start did not raise the count.
        assertEquals("true", lastAction().getJSONObject("data").getString("first_launch"));
        assertTrue(lastAction().getJSONObject("data").has("time_since_last_session"));
        assertEquals(1, prefs().getInt("session_count", 0));

        // The count is now 1, so this start reports first_launch "false".
        helper.postLogSessionStart();
        assertEquals("false", lastAction().getJSONObject("data").getString("first_launch"));
    }

    @Test
    public void sessionEndPostsDurationAndStopsUploads() throws Exception {
        NetworkHelper helper = new NetworkHelper(context);
        helper.postLogSessionStart();
        queue("a", "{}");

        assertEquals(200, helper.postLogSessionEnd());
        assertEquals("session_end", lastAction().getString("action"));
        assertTrue(lastAction().getJSONObject("data").getLong("session_duration") >= 0);

        // After the session end nothing more is sent: uploads stay at two (start and end), and the
        // row stays queued.
        helper.postLogsFromDB();
        assertEquals(2, uploads.size());
        assertEquals(1, queued());
    }

    @Test
    public void uploadsQueuedEventsFifteenAtATimeAfterAStart() throws Exception {
        NetworkHelper helper = new NetworkHelper(context);
        for (int i = 1; i <= 17; i++) {
            queue("e" + i, "{\"n\":" + i + "}");
        }
        // Eighteen rows in all: e1 to e17, then one with null data.
        queue("empty", null);

        status = 500;
        helper.postLogSessionStart();
        // After a failed start, postLogs returns 0 and posts nothing. uploads holds only that
        // start.
        assertEquals(0, helper.postLogs(SqlAdapter.getInstance(context).getAllLogs(), NetworkHelper.PostLogsType.Database));
        assertEquals(1, uploads.size());

        status = 200;
        helper.postLogSessionStart();
        helper.postLogsFromDB();
        // uploads.get(1) is the successful start, so the batch is uploads.get(2).
        JSONArray actions = uploads.get(2).getJSONArray("actions");
        // Fifteen of the eighteen rows go, in insertion order (n from 1 to 15), and three stay
        // queued.
        assertEquals(15, actions.length());
        assertEquals("tap", actions.getJSONObject(0).getString("action"));
        assertEquals(1, actions.getJSONObject(0).getJSONObject("data").getInt("n"));
        assertEquals(15, actions.getJSONObject(14).getJSONObject("data").getInt("n"));
        assertEquals(3, queued());

        status = 500;
        helper.postLogsFromDB();
        // A 500 reply deletes nothing.
        assertEquals(3, queued());

        status = 200;
        helper.postLogsFromDB();
        // uploads.get(3) was the rejected batch. This one sends two of the three remaining rows,
        // and one stays.
        assertEquals(2, uploads.get(4).getJSONArray("actions").length());
        assertEquals(1, queued());
    }

    @Test
    public void unreachableCollectorKeepsTheRows() throws Exception {
        NetworkHelper helper = new NetworkHelper(context);
        helper.postLogSessionStart();
        queue("a", "{}");
        int closedPort;
        // Opening and closing a socket on port 0 leaves a port that nothing is listening on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NetworkHelper.setEventsEndpoint("http://127.0.0.1:" + closedPort + "/collector/events");

        // When the connection fails, postLogs returns 0 and the row is kept.
        assertEquals(0, helper.postLogs(SqlAdapter.getInstance(context).getAllLogs(), NetworkHelper.PostLogsType.Database));
        assertEquals(1, queued());
    }

    @Test
    public void uploadBodyCarriesUserAppDeviceAndSettings() throws Exception {
        // The userId is empty, so a generated id is stored. The dates are copied into the body.
        database().execSQL("INSERT INTO UserSettings (id, userId, dueDate, dateOfBirth) VALUES (?, ?, ?, ?)",
                new Object[]{1, "", "2027-03-01", "1995-06-30"});
        NetworkHelper.setAppPrefix("wf");
        try {
            new NetworkHelper(context).postLogSessionStart();
        } finally {
            // The prefix is static state, so it is set back to "dtc" even if the post throws.
            NetworkHelper.setAppPrefix("dtc");
        }

        JSONObject body = uploads.get(0);
        assertEquals(SettingsHelper.getUserId(context), body.getString("user_id"));
        // The first upload carries message_id 0 and session_count 0.
        assertEquals(0, body.getInt("message_id"));
        assertEquals(0, body.getInt("session_count"));
        assertEquals("wf", body.getString("app_prefix"));
        // The version appears as name(code), as asserted here.
        assertEquals("1.0(1)", body.getString("app_version"));
        assertEquals(Build.VERSION.RELEASE, body.getString("os_version"));
        assertEquals("Android", body.getString("mobile_platform"));
        assertEquals("2027-03-01", body.getString("user_due_date"));
        assertEquals("1995-06-30", body.getString("user_date_of_birth"));
        // optString with a null default lets the check pass when there is no device id on either
        // side.
        assertEquals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                body.optString("device_id", null));
    }
}
