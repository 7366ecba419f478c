/*
 * Holds one logged action and its payload; action, timestamp and data carry Gson Expose and
 * SerializedName marks, while id has neither.
 */
package org.apache.wildflower.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Log {
    public String id;
    @Expose
    @SerializedName("action")
    public String action;
    @Expose
    @SerializedName("timestamp")
    public String timestamp;
    @Expose
    @SerializedName("data")
    public Object data;

    @SuppressWarnings("WeakerAccess")
    public Log( String _action, long _timestamp, String _id, Object _data) {
        action = _action;
        // The long time value is kept as its decimal text, so 1500 becomes "1500".
        timestamp = String.valueOf(_timestamp);
        id = _id;
        data = _data;
    }

    @SuppressWarnings("unused")
    public String GetId(){
        return id;
    }
}
