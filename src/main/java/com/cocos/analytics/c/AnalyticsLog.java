package com.cocos.analytics.c;

import android.util.Log;

/**
 * The analytics log, written to logcat under one tag.
 */
class AnalyticsLog {
    private static final String TAG = "CocosAnalytics";

    static void exception(Exception e) {
        // Passing e as the throwable puts its stack trace in logcat.
        Log.e(TAG, e.toString(), e);
    }

    static void error(String msg) {
        Log.e(TAG, msg);
    }

    static void debug(String msg) {
        Log.d(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
