/*
 * Android service that uploads stored logs in the background while a client stays bound, then sets
 * an alarm to start itself again 15 seconds later. The static isRunning flag, set on bind and
 * cleared on unbind, gates each cycle. onStart and onBind launch PostLogsTask, which calls
 * NetworkHelper.postLogsFromDB off the main thread, and onPostExecute sets the next alarm only if
 * the flag is still set. A start with the flag cleared stops the service instead.
 */
package org.apache.wildflower.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.Models.Log;

public class LoggerService extends Service {

    /**
     * Static, so every instance in the process shares it, including one the alarm starts anew.
     */
    private static boolean isRunning  = false;
    private static final String LOG_SERVICE = "LOG_SERVICE";
    private Context context;
    private PostLogsTask postLogsTask;
    private List<Log> logs;
    private int updateTime;

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        // Set before start(), since PostLogsTask builds its NetworkHelper from this field.
        context = getApplicationContext();
        start();
    }

    private void start() {
        if (isRunning) {
            postLogsTask = new PostLogsTask();
            postLogsTask.execute();
        }
        else {
            stopSelf();
        }
    }

    private void scheduleChecking()
    {
        Context context = getApplicationContext();
        updateTime = 15;
        Intent intent = new Intent(context, LoggerService.class);

        // The request code and intent are the same each time, so the cancel below removes any
        // earlier alarm and at most one stays pending.
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Run again in updateTime seconds
        alarm.cancel(pintent);

        // 15 * 1000 gives 15000 ms from now; RTC_WAKEUP wakes the device if it is asleep.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + updateTime * 1000, pintent);
        android.util.Log.d(LOG_SERVICE, "logs scheduled");
    }

    @Override
    public IBinder onBind(Intent intent) {
        context = getApplicationContext();
        isRunning = true;
        start();
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared first, so a task already running skips scheduling another alarm in
        // onPostExecute.
        isRunning = false;
        stopSelf();
        return super.onUnbind(intent);
    }

    class PostLogsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            NetworkHelper api = new NetworkHelper(context);
            api.postLogsFromDB();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isRunning)
                scheduleChecking();
        }
    }
}
