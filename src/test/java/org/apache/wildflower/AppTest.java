/*
 * Drives MainActivity and LoggerService through Robolectric lifecycle controllers against
 * AppHost's collector. The first test checks that starting posts a session start and binds,
 * stopping posts a session end and unbinds, and destroying clears the SqlAdapter. The second
 * checks that a bound service sends every queued row in one upload, empties the queue and sets an
 * RTC_WAKEUP alarm 10 to 15 seconds ahead. After unbinding, a start command stops the service
 * without uploading.
 */
package org.apache.wildflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.Helpers.SqlAdapter;
import org.apache.wildflower.services.LoggerService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppTest extends AppHost {

    @Test
    public void startPostsTheSessionAndBindsTheServiceStopEndsIt() throws Exception {
        // setup() runs create, start and resume, so onStart's task is already queued when
        // finishTasks waits.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        assertEquals("session_start", lastAction().getString("action"));
        assertEquals(1, shadowOf(context).getBoundServiceConnections().size());

        app.stop();
        finishTasks();
        assertEquals("session_end", lastAction().getString("action"));
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());

        assertTrue(SqlAdapter.isInstanceExist());
        app.destroy();
        assertFalse(SqlAdapter.isInstanceExist());
    }

    @Test
    public void boundServiceUploadsAndSchedulesUnboundStartOnlyStops() throws Exception {
        // A session start is posted first, so uploads.get(0) is that start and uploads.get(1) is
        // the service's batch of both rows.
        new NetworkHelper(context).postLogSessionStart();
        queue("a", "{}");
        queue("b", "{}");

        ServiceController<LoggerService> service = Robolectric.buildService(LoggerService.class).create().bind();
        finishTasks();
        assertEquals(2, uploads.get(1).getJSONArray("actions").length());
        assertEquals(0, queued());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The window allows for the time between the alarm being set and this check.
        assertTrue(ahead > 10_000 && ahead <= 15_000);

        service.unbind();
        queue("c", "{}");
        // With the service unbound, the row "c" is not sent: uploads stays at two, and the service
        // stops itself instead.
        service.startCommand(0, 2);
        finishTasks();
        assertEquals(2, uploads.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
