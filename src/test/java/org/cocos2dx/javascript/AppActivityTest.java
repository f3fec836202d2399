/*
 * Drives AppActivity through Robolectric's ActivityController and calls the static controllers as
 * the game's script would, checking what they write under the JS, ADMOB and AppEventsLogger log
 * tags. Each test clears the singletons' _instance fields and the billing service's buy screen,
 * and settle lets IabHelper's worker threads finish and the main looper run before any logs are
 * read. The billing service here is IInAppBillingService.Stub, which refuses buys unless a test
 * hands it a PendingIntent through startBuysWith.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calls that the game's script makes, each after AppActivity has started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> controller;

    @Before
    public void newProcess() throws Exception {
        // Each test is a new run of the game: the singletons that keep the first activity go.
        for (Class<?> singleton : new Class<?>[] {AdController.class, FBController.class}) {
            // Each singleton class must keep its instance in a static field named _instance, or
            // getDeclaredField throws and every test fails.
            Field instance = singleton.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        controller = Robolectric.buildActivity(AppActivity.class);
    }

    @After
    public void destroy() {
        // The buy screen is a static of the Stub, so clearing it makes the next test start with
        // buys refused.
        IInAppBillingService.Stub.startBuysWith(null);
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private AppActivity start() throws InterruptedException {
        controller.setup();
        settle();
        return controller.get();
    }

    /** Lets billing's background work and all that is posted to the UI and GL threads run. */
    private static void settle() throws InterruptedException {
        // Billing's query and consume workers run on threads named IabHelper; joining each
        // finishes them before the looper runs what they posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IabHelper")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) throws InterruptedException {
        // Settling first means each read includes every message posted so far in the test.
        settle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startSetsUpAdsAndBilling() throws Exception {
        start();
        // Ads and billing answer only once start() has run; both calls are expected to reach the
        // JS log.
        AdController.addBannerAd(3);
        GooglePlayPay.purchase();
        assertTrue(logs("JS").contains("cc.AdMgr.onBannerRequest(3)"));
        assertTrue(logs("JS").contains("cc.AdMgr.onChargeResult(-1)"));
    }

    @Test
    public void bannerShowsAtTheBottomUntilRemovedAndKeepsItsPosition() throws Exception {
        ViewGroup content = start().findViewById(android.R.id.content);
        AdController.addBannerAd(2);
        AdController.loadInterstitial(5);
        settle();
        // The banner is expected to be the last child added to the content view.
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // Removed twice from the script's thread before the UI thread runs, then a minute on, when
        // a shown banner reloads.
        Thread script = new Thread(new Runnable() {
            public void run() {
                AdController.removeBannerAd();
                AdController.removeBannerAd();
            }
        });
        script.start();
        script.join();
        // A minute of looper time lets delayed banner work run; the expected list holds one
        // onBannerClosed per removal and no second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(Arrays.asList("cc.AdMgr.onBannerRequest(2)", "cc.AdMgr.onInterRequest(5)",
                "cc.AdMgr.onBannerLoaded(2)", "cc.AdMgr.onInterLoaded(5)", "cc.AdMgr.onBannerClosed()",
                "cc.AdMgr.onBannerClosed()"), logs("JS"));
        assertEquals(null, banner.getParent());
    }

    @Test
    public void interstitialShowsAndTheNextLoads() throws Exception {
        start();
        AdController.loadInterstitial(1);
        settle();
        // Showing passes 2 to onInterstitialFinish while every other message keeps the loaded id
        // 1, and a new request follows the open, so the next one has loaded by the close.
        AdController.showInterstitial(2);
        assertEquals(Arrays.asList("cc.AdMgr.onInterRequest(1)", "cc.AdMgr.onInterLoaded(1)",
                "cc.AdMgr.onInterOpend(1)", "cc.AdMgr.onInterRequest(1)", "cc.AdMgr.onInterstitialFinish(2)",
                "cc.AdMgr.onInterClosed(1)", "cc.AdMgr.onInterLoaded(1)"), logs("JS"));
    }

    @Test
    public void rewardedVideoLoadsWhenMissingAndTheNextLoadsWhenClosed() throws Exception {
        start();
        AdController.showRewardedVideo();
        // With nothing loaded, the first show writes nothing under ADMOB.
        assertEquals(0, logs("ADMOB").size());
        AdController.showRewardedVideo();
        // The second show plays the video loaded meanwhile: opened, started and rewarded.
        assertEquals(Arrays.asList("onRewardedVideoAdOpened", "onRewardedVideoStarted", "onRewarded"), logs("ADMOB"));
        AdController.showRewardedVideo();
        // The third show adds three more messages, so a video was ready again after the second.
        assertEquals(6, logs("ADMOB").size());
    }

    @Test
    public void shareSharesTheStoreLink() throws Exception {
        AppActivity activity = start();
        FBController.share();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.game.solitairegame",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logEventLogsTheEventNameOnly() throws Exception {
        start();
        FBController.logEvent("{\"event_name\":\"level_won\"}");
        // JSON without event_name is expected to log nothing under AppEventsLogger.
        FBController.logEvent("{\"level\":3}");
        assertEquals(Arrays.asList("level_won"), logs("AppEventsLogger"));
    }

    @Test
    public void purchaseReportsStartThenTheStoresAnswer() throws Exception {
        // Before the activity exists, a purchase writes nothing to JS.
        GooglePlayPay.purchase();
        assertEquals(0, logs("JS").size());

        AppActivity activity = start();
        GooglePlayPay.purchase();
        // With buys refused, a purchase reports -1 when it starts and then -3 for the store's
        // refusal, code 1 from the Stub.
        assertEquals(Arrays.asList("cc.AdMgr.onChargeResult(-1)", "cc.AdMgr.onChargeResult(-3)"), logs("JS"));

        IInAppBillingService.Stub.startBuysWith(
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // The first purchase opens the buy screen and stays open in IabHelper; the second, made
        // meanwhile, is expected to report -1 and then -2.
        GooglePlayPay.purchase();
        GooglePlayPay.purchase();
        // A paid buy whose signature does not verify with the app's key still fails.
        shadowOf(activity).callOnActivityResult(GooglePlayPay.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.noads.3.99\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Entries 2 to 5 come after the two messages of the refused buy above.
        assertEquals(Arrays.asList("cc.AdMgr.onChargeResult(-1)", "cc.AdMgr.onChargeResult(-1)",
                "cc.AdMgr.onChargeResult(-2)", "cc.AdMgr.onChargeResult(-3)"), logs("JS").subList(2, 6));

        controller.pause().stop().destroy();
        // After destruction a purchase adds nothing, leaving six messages.
        GooglePlayPay.purchase();
        assertEquals(6, logs("JS").size());
    }
}
