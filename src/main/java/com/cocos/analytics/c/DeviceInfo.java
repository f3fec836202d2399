package com.cocos.analytics.c;

import android.content.Context;
import android.provider.Settings;

/**
 * The device: its id and the current time, which together seed a session id.
 */
class DeviceInfo {
    static String getDeviceId(Context context) {
        // Null when the setting is absent, as getString gives for any missing key.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
