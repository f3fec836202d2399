package com.cocos.analytics.c;

/**
 * The analytics app's settings.
 */
class a {
    /**
     * The app secret that signs each log.
     */
    static String c() {
        return "YOUR_ANALYTICS_APP_SECRET";
    }
}
