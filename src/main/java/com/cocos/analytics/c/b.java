package com.cocos.analytics.c;

import android.util.Log;

/**
 * The analytics log: a for exceptions, b for errors, c for debug and d for warnings.
 */
class b {
    private static final String TAG = "CocosAnalytics";

    static void a(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    static void b(String msg) {
        Log.e(TAG, msg);
    }

    static void c(String msg) {
        Log.d(TAG, msg);
    }

    static void d(String msg) {
        Log.w(TAG, msg);
    }
}
