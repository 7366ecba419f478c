/*
 * One scripted run with no assertions. It points uploads at the endpoint property, starts
 * MainActivity, binds LoggerService and waits for both uploads. It then fires the service's alarm
 * and delivers the resulting start command, and finally stops, unbinds and destroys everything,
 * printing each step. It passes whenever no step throws, whatever the collector replies.
 */
package org.apache.wildflower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.services.LoggerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app in its host, Robolectric, and does the host's part: it creates and binds
 * LoggerService when MainActivity asks, fires its alarm once, then stops the app. Not one of the
 * tests: mvn -q test -Dtest=RunApp -Dendpoint=http://127.0.0.1:8080/collector/events
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The default endpoint matches the collector's default port 8080 on loopback.
        String endpoint = System.getProperty("endpoint", "http://127.0.0.1:8080/collector/events");
        NetworkHelper.setEventsEndpoint(endpoint);
        System.out.println("RunApp: uploads go to " + endpoint);

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("RunApp: MainActivity started, posting the session start");
        // Robolectric does not create a service on bindService, so the run creates and binds it
        // here.
        ServiceController<LoggerService> service = Robolectric.buildService(LoggerService.class).create().bind();
        AppHost.finishTasks();
        System.out.println("RunApp: LoggerService bound: it uploads the queued events and sets its alarm");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm sends its PendingIntent, which records a service start. That intent is
        // then handed to onStartCommand with startId 1.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
        AppHost.finishTasks();
        System.out.println("RunApp: alarm fired: LoggerService uploads again");

        app.stop();
        service.unbind();
        // Waits for the session end queued by app.stop() before destroying.
        AppHost.finishTasks();
        System.out.println("RunApp: MainActivity stopped, session end posted, LoggerService unbound");
        app.destroy();
        service.destroy();
        System.out.println("RunApp: MainActivity destroyed");
    }
}
