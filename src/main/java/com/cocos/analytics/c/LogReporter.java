/*
 * Sends analytics log batches over HTTP POST and reads the JSON reply, and also keeps session
 * bookkeeping in LocalStore. postLog signs the body with sha1 and the app secret, then wraps a 200
 * reply in a LogReporter; the constructor parses the status and logs known error codes, and
 * isSuccess and isValid read that status. isSessionTimeout, createSessionId and saveSessionTime
 * share the session_save_time key: creating an id stamps the time, and the timeout check compares
 * the current time against that stamp. isNetworkAvailable and hasPermission gate network use on
 * the INTERNET and ACCESS_NETWORK_STATE permissions.
 */
package com.cocos.analytics.c;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReporter {

    /**
     * Parses the server reply. getInt throws JSONException if status is missing or not a number,
     * so postLog's catch logs it and returns null. Codes 101 to 104 each log a message; any other
     * code, including 0, logs nothing.
     */
    public LogReporter(String response) throws JSONException {
        JSONObject jsonNode = new JSONObject(response);
        status = jsonNode.getInt("status");
        String msg = "";
        switch (status) {
            case MISSING_APP_ID_ERROR:
                msg = "missing appID";
                break;
            case APP_NOT_EXIST_ERROR:
                msg = "app not exist";
                break;
            case APP_SIGN_ERROR:
                msg = "app sign error";
                break;
            case JSON_FORMAT_ERROR:
                msg = "json format invalid";
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(msg)) {
            AnalyticsLog.error("response failed: " + msg);
        }
    }

    /**
     * Returns the lowercase hex SHA-1 of the string's platform-default-charset bytes, 40
     * characters long, or an empty string if SHA-1 is unavailable.
     */
    static String sha1(String str) {
        String digest = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(str.getBytes());
            byte[] digestBytes = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digestBytes.length; i++) {
                // Masking to 0..255 stops sign extension: byte -1 would otherwise print as
                // ffffffff. A byte 0x0A gives "a" from toHexString, so the check below adds a
                // leading 0 to make "0a".
                int b = digestBytes[i] & 0x000000FF;
                String shaHex = Integer.toHexString(b);
                if (shaHex.length() < 2) {
                    sb.append(0);
                }
                sb.append(shaHex);
            }
            digest = sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return digest;
    }

    /**
     * 判断网络是否可用
     *
     * @param context The application context
     * @return true：可用；false：不可用或无联网权限
     */
    public static boolean isNetworkAvailable(Context context) {
        // The checks run in this order: null context, INTERNET permission, connectivity service,
        // ACCESS_NETWORK_STATE permission, active network. The first one that fails returns false.
        if (null == context) {
            AnalyticsLog.error("context is null");
            return false;
        }

        if (!hasPermission(context, Manifest.permission.INTERNET)) {
            AnalyticsLog.error(Manifest.permission.INTERNET + " permission should be added into AndroidManifest.xml.");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        } else {
            // getActiveNetworkInfo needs ACCESS_NETWORK_STATE, so this permission is checked
            // before the call.
            if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                AnalyticsLog.error(Manifest.permission.ACCESS_NETWORK_STATE + " permission should be added into AndroidManifest.xml.");
                return false;
            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // With no active network the call returns null; that case and an active network
                // that reports itself unavailable both return false.
                if (null == networkInfo || !networkInfo.isAvailable()) {
                    AnalyticsLog.warn("Network is not available.");
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Asks the package manager whether this app's own package holds the permission. A null context
     * or an empty permission name returns false without asking.
     */
    static boolean hasPermission(Context context, String permission) {
        if (context == null || permission.equals("")) {
            AnalyticsLog.warn("Incorrect permission");
            return false;
        }
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This is a blocking network call, so Android does not allow it on the main thread. It returns
     * null on any exception, on a non-200 code, or when the reply has no numeric status, so
     * callers check for null before isSuccess.
     */
    public static LogReporter postLog(String jsonLog) {
        AnalyticsLog.debug("post log: " + jsonLog);
        LogReporter logReporter = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL("https://reportlog.cocos.com");
            // Firebase Performance wraps the connection so the request is timed. The cast holds
            // because an https connection is an HttpURLConnection.
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // The read timeout is 5 s and the connect timeout is 10 s; exceeding either one
            // throws, and the catch block handles it.
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.connect();

            DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
            // The body is the first 32 hex characters of SHA-1(base64(log) + app secret) followed by
            // base64(log). Base64.DEFAULT wraps lines, so the base64 text contains newlines, and
            // both halves must use the same encoding for the prefix to match.
            String data = sha1(Base64.encodeToString(jsonLog.getBytes(), Base64.DEFAULT) + AnalyticsConfig.getAppSecret()).substring(0, 32) + Base64.encodeToString(jsonLog.getBytes(), Base64.DEFAULT);
            // writeBytes keeps only the low byte of each char. No data is lost here because hex
            // and base64 text are ASCII.
            wr.writeBytes(data);
            wr.flush();
            wr.close();
            int responseCode = httpURLConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // Lines are joined without separators because readLine strips newlines; this does
                // not affect JSON parsing.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();
                logReporter = new LogReporter(response.toString());
            } else {
                AnalyticsLog.error("response code = " + responseCode);
            }
        } catch (Exception e) {
            AnalyticsLog.exception(e);
        } finally {
            // Disconnecting also releases the streams that an error left open.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return logReporter;
    }

    /**
     * A session times out only when a session time was saved and more than 3600 seconds (one hour)
     * have passed since it; 0 means none was ever recorded.
     */
    public static boolean isSessionTimeout(Context context) {
        // Times are in seconds, to match saveSessionTime. Saved at 1000 with now at 4601 gives
        // 3601 > 3600, so the session has timed out; now at 4600 gives exactly 3600, which has
        // not.
        long curSecond = System.currentTimeMillis() / 1000L;
        LocalStore localStore = new LocalStore(context);
        long pauseTime = localStore.getLong("session_save_time", 0L);
        return (0 != pauseTime && curSecond - pauseTime > 3600L);
    }

    /**
     * Builds a 32-character hex MD5 of the device id joined with the current time and stores it
     * under session_id. It also stamps session_save_time, so isSessionTimeout stays false for the
     * next hour.
     */
    public static String createSessionId(Context context) {
        String sessionId = md5(DeviceInfo.getDeviceId(context) + DeviceInfo.currentTimeMillis());
        LocalStore localStore = new LocalStore(context);
        localStore.putString("session_id", sessionId);
        saveSessionTime(context);
        return sessionId;
    }

    /**
     * Uses the same two-digit hex encoding as sha1 but with MD5, giving 32 characters. Any failure
     * is logged and returns an empty string.
     */
    private static String md5(String string) {
        String value = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] digestBytes = md.digest();
            StringBuilder hexBuff = new StringBuilder();
            for (byte digestByte : digestBytes) {
                int intValue = digestByte & 0xFF;
                if (intValue < 0x10) {
                    hexBuff.append("0");
                }
                hexBuff.append(Integer.toHexString(intValue));
            }
            value = hexBuff.toString();
        } catch (Exception e) {
            AnalyticsLog.exception(e);
        }
        return value;
    }

    /**
     * Stores the current time in seconds. isSessionTimeout measures from this stamp, so calling
     * this again moves the one-hour window forward.
     */
    public static void saveSessionTime(Context context) {
        LocalStore localStore = new LocalStore(context);
        localStore.putLong("session_save_time", System.currentTimeMillis() / 1000L);
    }

    /**
     * Only status 0 counts as success.
     */
    public boolean isSuccess() {
        return status == SUCCESS_CODE;
    }

    /**
     * Rejects only codes 101 to 104. An unknown code such as 200 is therefore valid but not
     * successful.
     */
    public boolean isValid() {
        return status != MISSING_APP_ID_ERROR &&
                status != APP_NOT_EXIST_ERROR &&
                status != APP_SIGN_ERROR &&
                status != JSON_FORMAT_ERROR;
    }

    private int status = 0;
    private static final int SUCCESS_CODE = 0;
    private static final int MISSING_APP_ID_ERROR = 101;
    private static final int APP_NOT_EXIST_ERROR = 102;
    private static final int APP_SIGN_ERROR = 103;
    private static final int JSON_FORMAT_ERROR = 104;
}
