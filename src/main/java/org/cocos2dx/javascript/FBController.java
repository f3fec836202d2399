/*
 * Wraps the Facebook SDK to share a store link and to log app events, using the activity that
 * sharedFBController stores on its first call. share builds link content and shows the share
 * dialog on the UI thread. logEvent parses a JSON string from the caller, takes its event_name,
 * and sends it through an app events logger created on first use.
 */
package org.cocos2dx.javascript;

import android.net.Uri;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FBController {
    private static String DEBUG_TAG = "FB_AD";
    private FBController(Cocos2dxActivity act) {
        mActivity = act;
    }

    /**
     * A lazy singleton that keeps only the first call's activity. share and logEvent both need
     * that activity to be set.
     */
    public static FBController sharedFBController(Cocos2dxActivity act) {
        if (null == _instance) {
            _instance = new FBController(act);
        }
        return _instance;
    }

    private static FBController _instance = null;
    private static Cocos2dxActivity mActivity = null;
    private static final String FB_TEST_AD_TYPE = "IMG_16_9_APP_INSTALL";
    private static final String FB_BANNER_PLACE_ID = "YOUR_FB_BANNER_PLACEMENT_ID";
    private static final String FB_INTERSTITIAL_PLACE_ID = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";

    public static void share() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.game.solitairegame"))
                        .build();
                ShareDialog shareDialog = new ShareDialog(mActivity);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        });
    }

    private static AppEventsLogger eventsLogger;
    /**
     * Only event_name is logged; any other JSON fields are dropped. Malformed JSON or a missing
     * event_name throws JSONException, which is printed, and the event is skipped.
     */
    public static void logEvent(final String event_info) {
        try {
            Log.d("FBController", event_info);
            JSONObject json = new JSONObject(event_info);
            final String event_name=json.getString("event_name");
            if (eventsLogger == null) {
                eventsLogger = AppEventsLogger.newLogger(FBController.mActivity);
            }
            eventsLogger.logEvent(event_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
