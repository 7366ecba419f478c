/*
 * Wraps one SQLite file holding a settings table and a queue of log rows, reached through a lazily
 * created singleton. Every query first goes through reopenDatabaseIfClosed. An
 * IllegalStateException during a read calls restartDatabase, which closes the handle and runs init
 * again; the failed read still returns its default. init is the one path that opens the handle, so
 * the constructor and every restart leave both tables present. Log rows are read in ascending id
 * order, at most 15 per call, and are deleted one by one by item_id.
 */
package org.apache.wildflower.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wildflower.Models.Log;
import org.apache.wildflower.Models.UserSettings;
import org.pgsqlite.SQLitePlugin;

public class SqlAdapter {

    // columns
    private static final String KEY_ID = "item_id";
    /**
     * The integer primary key; getEntries orders every query by it, so the oldest rows come first.
     */
    private static final String KEY_INCR = "id";
    // tables
    private static final String LOG_TABLE = "Log";
    private static final String SETTINGS_TABLE = "UserSettings";
    private static final String TAG = SqlAdapter.class.getCanonicalName();

    private static SqlAdapter instance;
    private SQLiteDatabase database;
    private static String DB_NAME = "Database";
    /**
     * Static and raised both here and in getUserId; it only numbers debug log lines.
     */
    private static int restartCount = 0;

    private static SQLitePlugin plugin = new SQLitePlugin();
    /**
     * Set once the settings row holds a non-empty userId or an update hit a row; it lives on this
     * instance, so a fresh adapter checks again.
     */
    public boolean isUserIdSaved = false;

    static HashMap<String, SQLiteDatabase> dbmap = new HashMap<String, SQLiteDatabase>();
    /**
     * The order fixes the cursor indexes in parseLog: 0 item_id, 1 action, 2 data, 3 time.
     */
    private static final String[] ALL_COLUMNS = {
            KEY_ID,
            "action",
            "data",
            "time",
            KEY_INCR
    };
    /**
     * The order fixes the indexes in getUserSettings: 0 userId, 1 dueDate, 2 dateOfBirth.
     */
    private static final String[] SETTINGS_COLUMNS = {
            "userId",
            "dueDate",
            "dateOfBirth"
    };
    private Context context;

    public SqlAdapter(Context context) {
        this.context = context;
        init();
    }

    /**
     * The context from the first call is kept for the adapter's life; later contexts are ignored.
     */
    public synchronized static SqlAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SqlAdapter(context);
        }
        return instance;
    }

    public synchronized static boolean isInstanceExist() {
        return instance != null;
    }

    private ArrayList<Log> parseLog(Cursor cursor) {
        Map<Object, Object> data;
        ArrayList<Log> logs = new ArrayList<Log>();

        // start before the first row so that moveToNext() reads it
        cursor.moveToPosition(-1);

        // Read at most 15 rows
        int i = 0;
        // With 20 queued rows, the 15 with the lowest id are read and the other 5 stay for a later
        // getAllLogs.
        while (cursor.moveToNext() && i != 15) {
            try {
                String cursorId = cursor.getString(0);
                String cursorAction = cursor.getString(1);
                String cursorData = cursor.getString(2);
                // The time column is declared TEXT; getLong has SQLite convert the stored value.
                long cursorTime = cursor.getLong(3);
                Gson gson = new Gson();
                // A null data column gives null here, which isLogComplete then rejects.
                data = gson.fromJson(cursorData,
                        new TypeToken<HashMap<Object, Object>>() {
                        }.getType());

                Log log = new Log(cursorAction, cursorTime, cursorId, data);

                if (isLogComplete(log)) {
                    logs.add(log);
                } else {
                    // Null placeholders are stripped before returning, so incomplete rows stay in
                    // the table, because removeLogs only deletes what was returned.
                    logs.add(null);
                }
            } catch (CursorIndexOutOfBoundsException ex) {
                android.util.Log.e(TAG, ex.toString());
                break;
            }
            i++;
        }

        logs.removeAll(Collections.singleton(null));

        return logs;
    }

    private boolean isLogComplete(Log log) {
        // id here is the item_id text, not the integer primary key.
        return log.action != null && log.data != null && log.id != null;
    }

	/* SETTINGS TABLE */

    public String getUserId() {
        android.util.Log.d(TAG, "getUserId: " + (restartCount++));
        Cursor settingsCursor = null;
        String userId = null;
        try {
            settingsCursor = getEntries(SETTINGS_TABLE, SETTINGS_COLUMNS);
            // Only the first row by id is read; with no row userId stays null.
            if (!isCursorEmpty(settingsCursor)) {
                settingsCursor.moveToFirst();
                userId = settingsCursor.getString(0);
            }
        } catch (SQLiteException e) {
            android.util.Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, e.toString());
            // The handle is rebuilt for later calls, but this call still returns null.
            restartDatabase();
        } finally {
            if (settingsCursor != null) {
                settingsCursor.close();
            }
        }
        return userId;
    }

    public UserSettings getUserSettings() {

        android.util.Log.d(TAG, "getUserSettings() ");

        Cursor settingsCursor = null;
        // These empty strings are returned when there is no row or the read fails.
        String userId = "";
        String dateOfBirth = "";
        String dueDate = "";

        try {
            settingsCursor = getEntries(SETTINGS_TABLE, SETTINGS_COLUMNS);
            if (!isCursorEmpty(settingsCursor)) {
                settingsCursor.moveToFirst();
                userId = settingsCursor.getString(0);
                dueDate = settingsCursor.getString(1);
                dateOfBirth = settingsCursor.getString(2);
            }
        } catch (SQLiteException e) {
            android.util.Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, e.toString());
            restartDatabase();
        } finally {
            if (settingsCursor != null) {
                settingsCursor.close();
            }
        }

        return new UserSettings(userId, dueDate, dateOfBirth);
    }

    private boolean isCursorEmpty(Cursor cursor) {
        // moveToFirst moves the cursor as a side effect, which is why parseLog rewinds to -1
        // before looping.
        return cursor == null || !cursor.moveToFirst() || cursor.getCount() == 0;
    }

    public void saveUserId(String userId) {
        android.util.Log.d(TAG, "saveUserId() ");
        ContentValues args = new ContentValues();
        args.put("userId", userId);
        // Only updates the row with id 1 and never inserts, so with no such row the result is 0
        // and the flag stays false.
        int result = getDatabase().update(SETTINGS_TABLE, args, "id=1", null);
        if (result > 0) {
            isUserIdSaved = true;
        }
    }

	/* LOG TABLE */

    public List<Log> getAllLogs() {

        android.util.Log.d(TAG, "getAllLogs() ");

        List<Log> logs = new ArrayList<Log>();
        Cursor cursor = null;

        try {
            cursor = getEntries(LOG_TABLE, ALL_COLUMNS);
            if (!isCursorEmpty(cursor)) {
                logs = parseLog(cursor);
            }
        } catch (SQLiteException e) {
            android.util.Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, e.toString());
            restartDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    private void restartDatabase() {
        android.util.Log.d(TAG, "restartDatabase: " + (restartCount++));
        closeDatabase();
        init();
    }

    public void removeLogs(List<Log> logs) {
        for (Log log : logs) {
            if (log != null) {
                removeLog(log);
            }
        }
    }

    /**
     * The handle is reopened first, so a prior close or restart does not leave the query without a
     * database.
     */
    private Cursor getEntries(String tableName, String[] columnsName) throws IllegalStateException {

        android.util.Log.d(TAG, "getEntries() ");

        reopenDatabaseIfClosed();

        return getDatabase().query(tableName,
                columnsName, null, null, null, null, KEY_INCR);
    }

    public boolean removeLog(Log logToDelete) {

        android.util.Log.d(TAG, "removeLog() ");

        reopenDatabaseIfClosed();

        // Removes every row whose item_id matches, duplicates included; true when at least one row
        // went.
        return getDatabase().delete(LOG_TABLE, KEY_ID + "=?",
                new String[]{String.valueOf(logToDelete.GetId())}) > 0;
    }

    private SQLiteDatabase reopenDatabaseIfClosed() {
        // closeDatabase nulls the field, so a closed adapter is caught by the null test as well as
        // by isOpen.
        if (getDatabase() == null || !getDatabase().isOpen()) {
            restartDatabase();
        }

        return getDatabase();
    }

    private void init() {
        // The handle must be set before createTables, which runs its statements through
        // getDatabase.
        setDatabase(openDatabase(DB_NAME, context));

        createTables();
        android.util.Log.d(TAG, "database.isOpen()" + getDatabase().isOpen());
    }

    public SQLiteDatabase openDatabase(String name, Context context) {
        // Closing the old handle first means a restart never leaves two handles open on the same
        // file.
        if (getDatabase() != null && getDatabase().isOpen()) {
            closeDatabase();
        }
        File dbfile = context.getDatabasePath(name + ".db");
        if (!dbfile.exists()) {
            // Creates the databases directory so openOrCreateDatabase can make the file.
            dbfile.getParentFile().mkdirs();
        }
        android.util.Log.d(TAG, "Open sqlite db: " + dbfile.getAbsolutePath());
        return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
    }

    public void createTables() {
        // IF NOT EXISTS makes running this on every init and restart harmless, and any
        // SQLiteException below is only logged.
        String createUserTable = "CREATE TABLE IF NOT EXISTS UserSettings (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE ,name TEXT, dateOfBirth TEXT,email TEXT, passCode TEXT, dueDate TEXT, weekNum TEXT, daysToGo TEXT, userId TEXT, prePregnancyWeight TEXT, currentWeight TEXT, height TEXT, bmi TEXT, medicaidId TEXT, zipCode TEXT);";
        String createLogTable = "CREATE TABLE IF NOT EXISTS Log (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE ,item_id TEXT, action TEXT, time TEXT, data TEXT);";

        try {
            getDatabase().execSQL(createUserTable);
            android.util.Log.d(TAG, "Create UserSettings table: : " + DB_NAME);
        } catch (SQLiteException e) {
            android.util.Log.d(TAG, "UserSettings table exist: : " + DB_NAME);
        }

        try {
            getDatabase().execSQL(createLogTable);
            android.util.Log.d(TAG, "Create Log table: : " + DB_NAME);
        } catch (SQLiteException e) {
            android.util.Log.d(TAG, "Log table exist: : " + DB_NAME);
        }
    }

    private void closeDatabase() {
        android.util.Log.d(TAG, "Close database: " + DB_NAME);
        getDatabase().close();
        // Nulling the field lets reopenDatabaseIfClosed and openDatabase treat the adapter as
        // closed.
        database = null;
    }

    public void setDatabase(SQLiteDatabase database) {
        android.util.Log.d(TAG, "Set database: " + DB_NAME);
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        android.util.Log.d(TAG, "Get database: " + DB_NAME);
        return database;
    }

    public void onDestroy() {
        android.util.Log.d(TAG, Calendar.getInstance().getTimeInMillis() + " onDestroy");
        // Clearing the instance makes the next getInstance build a fresh adapter; this adapter's
        // handle is closed so that it isn't left open beside the new one.
        instance = null;
        getDatabase().close();
        android.util.Log.d(TAG, Calendar.getInstance().getTimeInMillis() + " plugin onDestroy DB_NAME: " + getDatabase().isOpen());
    }
}
