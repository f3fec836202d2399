package com.cocos.analytics.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The local store of the analytics session, kept in SharedPreferences.
 */
class e {
    private final SharedPreferences preferences;

    e(Context context) {
        preferences = context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE);
    }

    long b(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    void a(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    void a(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
