/*
 * Sends analytics events to a configurable collector endpoint and tracks sessions around them.
 * postLogSessionStart and postLogSessionEnd each wrap one event in a list and pass it to postLogs,
 * while postLogsFromDB sends rows queued in SqlAdapter. All instances share static state:
 * messageId numbers the batches of the current session and acts as the started flag, and startDate
 * feeds the end event's duration. The WFPrefs preferences hold session_count and last_session
 * across launches.
 */
package org.apache.wildflower.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.wildflower.Models.Log;
import org.apache.wildflower.Models.PostLogs;
import org.json.JSONException;

public class NetworkHelper {

/**
 * Zero means no session is open; postLogs sends the current value with each batch and raises it
 * after each 200 response.
 */
private static int messageId = 0;
/**
 * Static, so each new instance replaces the context used by every instance.
 */
private static Context context;
private static Date startDate;
private static ConnectionManager connectionManager;

private static String eventsEndpoint = "https://production.api-1.events-collector.example/collector/events";
private static String appPrefix = "dtc";

public static void setEventsEndpoint(String eventsEndpoint) {
	NetworkHelper.eventsEndpoint = eventsEndpoint;
}

public static void setAppPrefix(String appPrefix) {
	NetworkHelper.appPrefix = appPrefix;
}

public static enum PostLogsType {
	Start, End, Database;
}

/**
 * The ConnectionManager is built once, with the first context seen, and later instances reuse it.
 */
public NetworkHelper(Context _context) {
	context = _context;
	if(connectionManager == null) {
		connectionManager = new ConnectionManager(context);
	}
}

class SessionStartData {
	@Expose @SerializedName("first_launch")
	public String isFirst;
	public String flurryId;
	@Expose @SerializedName("time_since_last_session")
	public long sinceLast;
	
	public SessionStartData(Context context) {
		SharedPreferences sp = context.getSharedPreferences("WFPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		
		boolean isItFirstLaunch = false;
		
		// session_count only grows after a Start post gets 200, so a launch whose start post
		// failed is still reported as the first.
		int sessionCount = sp.getInt("session_count", 0);
		if (sessionCount == 0) {
			isItFirstLaunch = true;
		}
		
		this.isFirst = Boolean.toString(isItFirstLaunch);
		
		long now = new Date().getTime();
			
		// With no stored value the default is now, so the first ever session reports 0; with
		// last_session 1,000,000 and now 1,060,000 it reports 60,000 ms.
		long lastSession = sp.getLong("last_session", now);
		sinceLast = now-lastSession;
		
		// Saved when the data is built, whether or not the post later succeeds.
		ed.putLong("last_session", now);
		ed.commit();
	}
}

class SessionEndData {
	
	@Expose @SerializedName("session_duration")
	public long sessionDuration;
	
	public SessionEndData(long duration) {
		sessionDuration = duration;
	}
}

//resets the message counter and posts a session_start event
public int postLogSessionStart() {
	// Resetting to 0 matches the gate in postLogs, which lets only a Start post through while the
	// counter is 0.
	NetworkHelper.messageId = 0;
	startDate = new Date();
	
	Log log = new Log("session_start", new Date().getTime(), "", new SessionStartData(context));
	return postLogs(new ArrayList<Log>(){{add(log);}}, PostLogsType.Start);
}

public int postLogSessionEnd() {
	Date endDate = new Date();
	long endTime = endDate.getTime();
	long startTime = startDate.getTime();
	// Milliseconds since the last postLogSessionStart; for example, a start of 10,000 and an end
	// of 70,000 give 60,000.
	long duration = endTime - startTime;
	Log log = new Log("session_end", new Date().getTime(), "", new SessionEndData(duration));
	return postLogs(new ArrayList<Log>(){{add(log);}}, PostLogsType.End);
}

public void postLogsFromDB()
{
	SqlAdapter sql = SqlAdapter.getInstance(context);
	List<Log> logs = sql.getAllLogs();
	postLogs(logs, PostLogsType.Database);
}

public int postLogs(List<Log> logs, PostLogsType postType) {
	int statusCode = 0;
	String url = eventsEndpoint;
	
	
	// End and Database posts are refused until a Start post has succeeded, and again after an End
	// post succeeds.
	if ((messageId == 0)&&(postType != PostLogsType.Start)) {
		//not started
		return statusCode;
	}
	
	String userId = SettingsHelper.getUserId(context);

	if (logs != null && logs.size() > 0) {
		Gson gson = new Gson();
		String json = gson.toJson(new PostLogs(userId, logs, messageId, appPrefix, context));

		try {
			// The status is read from the "status" key of the response object, not from the HTTP
			// layer.
			statusCode = connectionManager.postData(url, new StringEntity(json)).getInt("status");
		
		if (statusCode == 200) {
			messageId++;
			if(postType == PostLogsType.Database) {
				SqlAdapter sql = SqlAdapter.getInstance(context);
				// Deletes only the rows that were just sent, so any rows beyond the batch wait for
				// the next call.
				sql.removeLogs(logs);
			}
			
			if (postType == PostLogsType.End) {
				// A successful End closes the session, so later Database posts return 0 until the
				// next start.
				messageId = 0;
			}
			if (postType == PostLogsType.Start) {
				SharedPreferences sp = context.getSharedPreferences("WFPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				int sessionCount = sp.getInt("session_count", 0);
				sessionCount++;
				ed.putInt("session_count", sessionCount);
				ed.commit();
			}
		}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 0 when the gate refuses, when the list is null or empty, or when encoding or reading the
	// response fails.
	return statusCode;
}
}
