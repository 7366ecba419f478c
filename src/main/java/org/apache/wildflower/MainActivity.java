/*
 * Ties session logging to the activity's started span. onStart binds LoggerService with
 * BIND_AUTO_CREATE, which creates the service, and posts a session start from a background task.
 * onStop posts the session end and then unbinds. onDestroy tears down the process-wide SqlAdapter,
 * but only if one was built. The binding callbacks do nothing, so the service is reached only
 * through the bind itself.
 */
package org.apache.wildflower;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import org.apache.wildflower.Helpers.NetworkHelper;
import org.apache.wildflower.Helpers.SqlAdapter;
import org.apache.wildflower.services.LoggerService;

/**
 * The app's start: while it is started, LoggerService is bound and uploads the queued events; the
 * screens are the web side's.
 */
public class MainActivity extends Activity {

    private final ServiceConnection loggerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, LoggerService.class), loggerConnection, Context.BIND_AUTO_CREATE);
        new SessionTask(true).execute();
    }

    @Override
    protected void onStop() {
        // The task is queued before unbinding and reads the application context, so it does not
        // depend on the activity staying alive.
        new SessionTask(false).execute();
        unbindService(loggerConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Checking first keeps getInstance from building a new adapter only to destroy it.
        if (SqlAdapter.isInstanceExist()) {
            SqlAdapter.getInstance(this).onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Posts the session start or end off the main thread.
     */
    class SessionTask extends AsyncTask<Void, Void, Void> {
        /**
         * True posts the session start, false the session end.
         */
        private final boolean start;

        SessionTask(boolean start) {
            this.start = start;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The NetworkHelper posts are blocking network calls, so they run here on the
            // AsyncTask thread. Their results are ignored.
            NetworkHelper api = new NetworkHelper(getApplicationContext());
            if (start) {
                api.postLogSessionStart();
            } else {
                api.postLogSessionEnd();
            }
            return null;
        }
    }
}
