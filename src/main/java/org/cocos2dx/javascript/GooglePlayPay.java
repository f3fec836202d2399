/*
 * Runs the purchase of one in-app product through IabHelper and reports each outcome to the script
 * layer as a cc.AdMgr.onChargeResult code. initByActivity starts setup asynchronously. On success
 * it marks the helper ready and queries the product, consuming any owned copy so it can be bought
 * again. purchase sends -1 and launches the purchase flow; the listener then sends 0 after
 * starting a consume, or -3 on failure. onActivityResult forwards results to the helper, and
 * onActivityDestroy releases it.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.cocos2dx.javascript.utils.IabHelper;
import org.cocos2dx.javascript.utils.IabResult;
import org.cocos2dx.javascript.utils.Inventory;
import org.cocos2dx.javascript.utils.Purchase;
import org.cocos2dx.javascript.utils.SkuDetails;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GooglePlayPay {
    private static final String TAG = "GooglePlayPay";
    public static final int RC_REQUEST = 10001; // request code for the purchase flow
    private static IabHelper mHelper;
    /**
     * Set only when setup succeeds; while it is false, purchase returns silently.
     */
    private static Boolean isHelperInited = false;
    private static ArrayList<String> list;
    private static AppActivity mActivity;

    /**
     * 公匙
     */
    private static String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * 商品id
     */
    private static String SKU_VIP = "com.noads.3.99";

    /**
     * 初始化
     */
    public static void initByActivity(AppActivity activity) {
        mActivity = activity;
        mHelper = new IabHelper(mActivity, PUBLIC_KEY);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "初化完成.");
                System.out.println("========================== 初化完成.");
                // If setup fails, isHelperInited stays false, so purchase does nothing for this
                // activity.
                if (!result.isSuccess()) {
                    System.out.println("========================== 初化完成.1");
                } else {
                    isHelperInited = true;
                    Log.d(TAG, "初始化in-app biling成功. 查询我们已购买的物品..");
                    System.out.println("===================初始化in-app biling成功. 查询我们已购买的物品..");
                    list = new ArrayList<String>();
                    list.add(SKU_VIP);
                    try {
                        // The inventory listener consumes any owned copy of the product that this
                        // query finds.
                        mHelper.queryInventoryAsync(true, list,null, mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends -1 to the script before the flow starts, as a pending signal. The final code comes
     * later from the purchase listener.
     */
    public static void purchase() {
        if (!isHelperInited) {
            return;
        }
        purchaseResult(-1);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.launchPurchaseFlow(mActivity, SKU_VIP, RC_REQUEST,mPurchaseFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    purchaseResult(-2);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 商品查询监听器
     */
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Purchase purchase = null;
            SkuDetails skuDetails = null;

            // A purchase is consumed only when details for the product also came back.
            if (!result.isFailure()) {
                skuDetails = inventory.getSkuDetails(SKU_VIP);
                if (skuDetails != null) {
                    System.out.println("skuDetails my:" + skuDetails);
                    purchase = inventory.getPurchase(SKU_VIP);
                    // consume an owned item so it can be bought again
                    if (purchase != null) {
                        consume(purchase);
                    }
                }
            }
        }
    };

    /**
     * The consume result is ignored. Only an in-progress error thrown by the call itself reports
     * -4.
     */
    public static void consume(final Purchase purchase) {
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            purchaseResult(-4);
            e.printStackTrace();
        }
    }

    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            int iabPurchaseResult;
            result.getResponse();
            // A successful purchase is consumed right away so the product can be bought again. The
            // 0 code is sent without waiting for the consume to finish.
            if (result.isFailure()) {
                iabPurchaseResult = -3;
                purchaseResult(iabPurchaseResult);
            }else {
                consume(purchase);
                iabPurchaseResult = 0;
                purchaseResult(iabPurchaseResult);
            }
        }
    };

    /**
     * Posts the code on the GL thread, so mActivity must already be set by initByActivity. The
     * codes are: -1 started, 0 bought, -2 launch busy, -3 failed, -4 consume busy.
     */
    private static void purchaseResult(int code){
        Log.d(TAG, "purchaseResult: code="+code);
        final int exCode = code;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("cc.AdMgr.onChargeResult("+exCode+")");
            }
        });
    }


    /**
     * Does nothing before initByActivity or after onActivityDestroy, because mHelper is null then.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After dispose, mHelper is null and isHelperInited is reset, so purchase() does nothing.
     */
    public static void onActivityDestroy(){
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mHelper = null;
            isHelperInited = false;
        }
    }
}
