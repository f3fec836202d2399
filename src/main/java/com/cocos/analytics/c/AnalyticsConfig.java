package com.cocos.analytics.c;

/**
 * The analytics app's settings.
 */
class AnalyticsConfig {
    /**
     * The app secret that signs each log.
     */
    static String getAppSecret() {
        // The test endpoint checks signed logs against this same value.
        return "YOUR_ANALYTICS_APP_SECRET";
    }
}
