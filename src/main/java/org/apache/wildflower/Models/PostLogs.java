/*
 * Builds the request body for uploading a batch of Log actions together with user and device
 * context. The caller supplies the user id, logs, message id and app prefix. The constructor then
 * reads the due and birth dates from the settings returned by SqlAdapter, the session count from
 * the WFPrefs preferences, and the app version, OS release and Android ID from the platform. Each
 * field carries a Gson SerializedName key.
 */
package org.apache.wildflower.Models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.wildflower.Helpers.SqlAdapter;

public class PostLogs {
    @Expose
    @SerializedName("msg_version")
    public String messageVersion = "2.0.0";
    @Expose
    @SerializedName("user_id")
    public String userId;
    @Expose
    @SerializedName("actions")
    public List<Log> logs;
    @Expose
    @SerializedName("session_count")
    public int sessionCount;
    @Expose
    @SerializedName("message_id") public int messageId;
    @Expose
    @SerializedName("app_prefix") public String appPrefix;
    @Expose
    @SerializedName("app_version") public String appVersion;
    @Expose
    @SerializedName("os_version") public String osVersion;
    @Expose
    @SerializedName("mobile_platform") public String mobilePlatform;
    @Expose
    @SerializedName("user_due_date") public String dueDate;
    @Expose
    @SerializedName("user_date_of_birth") public String birthDate;
    @Expose
    @SerializedName("device_id") public String deviceId;

    @SuppressWarnings("WeakerAccess")
    public PostLogs(String _userId, List<Log> _logs, int _messageId, String _appPrefix, Context context)
    {
        // If the package lookup throws, the catch only prints the trace. The fields set before it
        // keep their values, while appVersion, mobilePlatform, osVersion and deviceId stay unset.
        try {
            userId = _userId;
            logs = _logs;
            messageId = _messageId;
            appPrefix = _appPrefix;
            UserSettings settings = SqlAdapter.getInstance(context).getUserSettings();
            // When no settings are stored, both dates become empty strings rather than null.
            if (settings != null){
                dueDate = settings.dueDate;
                birthDate = settings.birthDate;
            } else {
                dueDate = "";
                birthDate = "";
            }

            // A missing key gives 0.
            sessionCount = context.getSharedPreferences("WFPrefs", Context.MODE_PRIVATE).getInt("session_count", 0);
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            int build = pInfo.versionCode;
            // For versionName "1.2" and versionCode 5 this gives "1.2(5)".
            appVersion = version + "(" + build + ")";
            mobilePlatform = "Android";
            osVersion = Build.VERSION.RELEASE;
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException exc) {
            exc.printStackTrace();
        }
    }
}
