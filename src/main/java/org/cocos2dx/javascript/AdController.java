/*
 * Connects Google Mobile Ads banner, interstitial and rewarded video ads to the JavaScript game
 * layer. All state is static, and the constructor, reached through registerAdController, stores
 * the activity and builds the interstitial and rewarded ad objects; every other static call needs
 * that to have happened first. Ad SDK calls run on the UI thread. Each report to the script goes
 * through runOnGLThread as a cc.AdMgr call carrying the position saved in curBannerAdPos or
 * curInterstitialAdPos. Closing an interstitial requests the next one at once, and closing a
 * rewarded video loads another.
 */
package org.cocos2dx.javascript;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.game.solitairegame.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AdController implements RewardedVideoAdListener {
    private static AdController _instance = null;
    private static AdView bannerAd = null;
    private static InterstitialAd interstitialAd = null;
    private static RewardedVideoAd rewardedVideoAd = null;

    /**
     * A position is whatever integer the script passes, and -1 means none has been set yet.
     * curInterstitialAdPos is the load slot that the ad callbacks echo; curInterstitialPos is the
     * show slot, reported only in onInterstitialFinish.
     */
    private static int curInterstitialAdPos = -1;
    private static int curBannerAdPos = -1;
    private static int curInterstitialPos = -1;

    private static String DEBUG_TAG = "ADMOB";
    /**
     * Initializes the ads SDK with the app id from resources before creating any ad objects. The
     * rewarded ad is the SDK's per-activity instance, and this controller becomes its listener.
     */
    private AdController(Cocos2dxActivity act) {
        mActivity = act;
        MobileAds.initialize(mActivity, mActivity.getResources().getString(R.string.admob_appid));
        interstitialAd = new InterstitialAd(mActivity);
        interstitialAd.setAdUnitId(mActivity.getResources().getString(R.string.admob_interstitial_id));

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    /**
     * A lazy singleton with no locking. Later calls ignore their activity argument and keep the
     * first activity.
     */
    public static AdController sharedAdController(Cocos2dxActivity act){
        if(null == _instance){
            _instance = new AdController(act);
        }
        return _instance;
    }

    private static Cocos2dxActivity mActivity = null;

    public static void registerAdController(Cocos2dxActivity activity){
        sharedAdController(activity);
    }

    /**
     * Every banner created in addBannerAd shares this listener. Its callbacks read the static
     * curBannerAdPos when they run, so a newer addBannerAd call changes the position reported for
     * an older request.
     */
    public static AdListener bannerAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // onAdLoaded fires again on every banner refresh. The parent check adds the
                    // view only once, because adding a view that already has a parent throws.
                    if (bannerAd.getParent() == null) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The banner spans the full width and is pinned to the bottom edge, on top
                        // of the game view.
                        lp.gravity = Gravity.BOTTOM;
                        mActivity.addContentView(bannerAd, lp);
                    }
                }
            });

            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerLoaded("+curBannerAdPos+")");
                }
            });
        }

        @Override
        public void onAdFailedToLoad(final int errorCode) {
            Log.e(DEBUG_TAG,"onBannerAdFailedToLoad:"+errorCode);
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerLoadFailed("+curBannerAdPos+","+errorCode+")");
                }
            });
        }

        @Override
        public void onAdOpened() {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerOpend("+curBannerAdPos+")");
                }
            });
        }

        @Override
        public void onAdLeftApplication() {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerLeftApplication("+curBannerAdPos+")");
                }
            });
        }

        @Override
        public void onAdClosed() {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerClosed("+curBannerAdPos+")");
                }
            });
        }
    };

    public static AdListener interstitialAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterLoaded("+curInterstitialAdPos+")");
                }
            });
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterLoadFailed("+curInterstitialAdPos+")");
                }
            });
        }

        @Override
        public void onAdOpened() {

            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterOpend("+curInterstitialAdPos+")");
                }
            });
        }

        @Override
        public void onAdLeftApplication() {
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterLeftApplication("+curInterstitialAdPos+")");
                }
            });
        }

        @Override
        public void onAdClosed() {
            // Starts loading the next interstitial, at the last load position, before telling the
            // script. This way a later showInterstitial usually finds an ad ready.
            AdController.loadInterstitial(AdController.curInterstitialAdPos);
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Closing sends two callbacks: onInterstitialFinish carries the show position
                    // and onInterClosed carries the load position.
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterstitialFinish("+curInterstitialPos+")");
                }
            });
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterClosed("+curInterstitialAdPos+")");
                }
            });
        }
    };

    /**
     * Each call creates a new AdView and replaces the bannerAd reference; removeBannerAd acts only
     * on whichever banner bannerAd currently holds.
     */
    public static void addBannerAd(final int position) {
        curBannerAdPos = position;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                bannerAd = new AdView(mActivity);
                bannerAd.setAdUnitId(mActivity.getResources().getString(R.string.admob_banner_id));
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setAdListener(bannerAdListener);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("633B79315A1845C66BE3A1C7F656EFA6")
                        .build();
                bannerAd.loadAd(adRequest);
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // onBannerRequest is sent once loadAd has been issued, not when the load
                        // finishes.
                        Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerRequest("+curBannerAdPos+")");
                    }
                });
            }
        });
    }

    public static void removeBannerAd() {
        // This check runs on the calling thread, before the UI-thread removal that clears
        // bannerAd, so the removal checks again.
        if (bannerAd == null || bannerAd.getParent() == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (bannerAd == null || bannerAd.getParent() == null) {
                    return;
                }
                ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
                // Destroyed so that it stops refreshing and calling the listener.
                bannerAd.destroy();
                bannerAd = null;
            }
        });
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the listener's onBannerClosed, this call passes no position argument.
                Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onBannerClosed()");
            }
        });
    }

    /**
     * The listener is reattached before each load, and the interstitial callbacks report the
     * position stored here.
     */
    public static void loadInterstitial(final int position) {
        curInterstitialAdPos = position;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(DEBUG_TAG,"loadInterstitial");
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("633B79315A1845C66BE3A1C7F656EFA6")
                        .build();
                interstitialAd.setAdListener(interstitialAdListener);
                interstitialAd.loadAd(adRequest);
            }
        });
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // onInterRequest is queued on the GL thread straight away, whether or not the
                // UI-thread load has run yet.
                Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onInterRequest("+curInterstitialAdPos+")");
            }
        });
    }

    /**
     * Shows the ad if it is loaded. Otherwise it starts a load, at the previous load position
     * rather than pos, but only when no load is already in progress. No show callback reaches the
     * script in that case.
     */
    public static void showInterstitial(final int pos) {
        curInterstitialPos = pos;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else if(!interstitialAd.isLoading()) {
                    AdController.loadInterstitial(AdController.curInterstitialAdPos);
                }
            }
        });
    }

    /**
     * Rewarded requests add no test device, and the unit id comes from resources.
     */
    public static void loadRewardedVideo(){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                rewardedVideoAd.loadAd(mActivity.getResources().getString(R.string.admob_rewardedvideo_id), adRequest);
            }
        });
    }

    /**
     * If no video is ready, this starts a load instead, and the caller has to call again to show
     * the video.
     */
    public static void showRewardedVideo(){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    AdController.loadRewardedVideo();
                }
            }
        });
    }


    /**
     * None of the rewarded callbacks call into the script layer; they only log or reload.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.e(DEBUG_TAG,"onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.e(DEBUG_TAG,"onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Reloads as soon as the video closes, so the next showRewardedVideo can find one ready.
        AdController.loadRewardedVideo();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.e(DEBUG_TAG,"onRewarded");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }
}
