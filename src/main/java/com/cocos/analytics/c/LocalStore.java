/*
 * Keeps the analytics session's values in the app-private "cocos_analytics" preferences file,
 * which LogReporterTest also reads directly.
 */
package com.cocos.analytics.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The local store of the analytics session, kept in SharedPreferences.
 */
class LocalStore {
    private final SharedPreferences preferences;

    LocalStore(Context context) {
        preferences = context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE);
    }

    long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk later, so a get that
        // follows sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
