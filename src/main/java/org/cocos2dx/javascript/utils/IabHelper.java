/*
 * startSetup binds the Play billing service, and its connection callback decides, by one
 * isBillingSupported call, whether later operations may run. Each operation first passes
 * checkSetupDone and then flagStartAsync, which records its name in mAsyncOperation under the
 * object's lock, so a second operation started before flagEndAsync throws. Inventory queries and
 * consumes run on a worker thread named IabHelper and post their listener back through a Handler
 * made on the calling thread. A purchase starts a Play screen and ends in handleActivityResult.
 * dispose unbinds and marks the helper disposed, after which posted callbacks are dropped.
 */
package org.cocos2dx.javascript.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's in-app billing helper over Google Play's billing service (API 3). One asynchronous
 * operation runs at a time; asking for another meanwhile throws IabAsyncInProgressException.
 * Purchases whose signature does not verify with the app's public key are never accepted.
 */
public class IabHelper {
    /**
     * Non-negative codes come from the billing service itself; the negative ones are this helper's
     * own, for failures that happen before or around a service call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The application context, used for binding, for unbinding and for the package name sent with
     * every call.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * True only after the service reported 0 from isBillingSupported; checkSetupDone refuses every
     * operation until then.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Name of the running asynchronous operation, or null when idle; read and written only inside
     * synchronized code.
     */
    private String mAsyncOperation = null;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only when a buy screen is started; a non-null mPurchaseListener marks a purchase flow as
     * open until handleActivityResult takes it.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Google Play's billing service and asks it whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is kept so that dispose can unbind it.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 marks setup done; any other, including -1001 from a
                // RemoteException, leaves every operation throwing IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup response: " + response);
                // The listener hears the raw response code, so result.isSuccess() matches
                // mSetupDone.
                listener.onIabSetupFinished(new IabResult(response, "setup"));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package makes the bind go to the Play Store app alone.
        intent.setPackage("com.android.vending");
        // When the bind can't even start, the listener hears code 3 at once, inside startSetup,
        // and no connection is kept for dispose.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
        }
    }

    /**
     * Queries the owned purchases and, when asked, the details of itemSkus, off the UI thread;
     * the listener hears back on the calling thread. Only in-app items are sold, so subsSkus is
     * not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
                                    List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The setup check comes before flagging, so an IllegalStateException leaves no operation
        // marked as running.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // A Handler made here is tied to the calling thread's Looper, so that thread must have
        // one, and the listener runs on it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Exceptions from the service or from malformed JSON become results -1001 and
                    // -1002; the inventory then holds whatever was parsed before the failure.
                    result = queryInventory(inv, querySkuDetails, itemSkus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "refresh inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "refresh inventory");
                }
                // The flag is cleared on the worker before posting, so the listener can start the
                // next operation.
                flagEndAsync();
                final IabResult resultF = result;
                final Inventory invF = inv;
                handler.post(new Runnable() {
                    public void run() {
                        // A listener posted before dispose but run after it is dropped.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(resultF, invF);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> itemSkus)
            throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        // Bundle.getInt gives 0 when the key is missing, so a reply with no RESPONSE_CODE, like
        // IInAppBillingService.Stub's from getPurchases, counts as success.
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "query owned items");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchases and signatures are paired by index; an entry that fails verification is
        // skipped without failing the query, and a later entry for the same SKU replaces an
        // earlier one.
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i));
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
        // Details are fetched only when asked for and given a SKU list; otherwise the inventory
        // holds owned purchases alone.
        if (querySkuDetails && itemSkus != null) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(itemSkus));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "query sku details");
            }
            // Each returned JSON text becomes one SkuDetails keyed by productId; a malformed entry
            // throws JSONException, which the caller turns into -1002.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails(json);
                inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "refresh inventory");
    }

    /**
     * Asks the billing service for the buy of sku and starts it for a result with requestCode,
     * which the activity hands to handleActivityResult. A refusal goes straight to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // Same order as the query: the setup check first, then the flag.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult refusal;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // On 0 the request code and listener are stored before the screen starts, and the
            // return leaves the operation flagged until handleActivityResult clears it.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // startIntentSenderForResult brings the screen's outcome back to act's
                // onActivityResult under this requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Any non-zero reply, such as IInAppBillingService.Stub's 1 when no buy screen was
            // set, becomes a refusal carrying that code.
            refusal = new IabResult(response, "buy " + sku);
        } catch (IntentSender.SendIntentException e) {
            refusal = new IabResult(IABHELPER_SEND_INTENT_FAILED, "buy " + sku);
        } catch (RemoteException e) {
            refusal = new IabResult(IABHELPER_REMOTE_EXCEPTION, "buy " + sku);
        }
        // A refusal clears the flag before the listener runs, synchronously on the calling thread,
        // with a null purchase.
        flagEndAsync();
        logDebug(refusal.toString());
        listener.onIabPurchaseFinished(refusal, null);
    }

    /**
     * Takes the result of the purchase flow: false when requestCode is not the flow's own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no open flow, returns false and changes nothing; a second
        // result for the same flow also returns false, since the listener was already cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The flow is closed before the listener runs, so the listener may start another
        // operation.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Any result code other than RESULT_OK, or no data, is reported as -1005 whatever the
        // service said.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "purchase canceled"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra reads as 0; AppActivityTest's result intent, for example,
        // carries only purchase data and a signature, so it goes straight to signature checking.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        IabResult result = new IabResult(response, "purchase");
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // A bad signature gives -1003 and no Purchase, even though the service reported 0.
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "purchase signature");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "purchase data");
                }
            }
        }
        // The listener gets a non-null purchase only when the response was 0, the signature
        // verified and the JSON had productId and purchaseToken.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Asks the billing service to consume the purchase's token, off the UI thread; the listener
     * hears back on the calling thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // As in the query, the flag is cleared before the listener is posted.
                flagEndAsync();
                // The reply code goes into the result as is; IInAppBillingService.Stub answers 8,
                // which isSuccess reports as a failure.
                final IabResult result = new IabResult(response, "consume " + purchase.getSku());
                handler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    public void dispose() throws IabAsyncInProgressException {
        // The lock is held only while reading the flag; an open purchase flow also counts, so
        // dispose throws until its activity result is handled.
        synchronized (this) {
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose during " + mAsyncOperation);
            }
        }
        // mServiceConn is null when the bind never started or dispose already ran, and the unbind
        // is skipped then.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // From here on, late service connections and posted listeners are dropped and
        // checkSetupDone throws.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws an unchecked IllegalStateException, not the declared IabAsyncInProgressException,
     * when setup failed or the helper is disposed.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone || mDisposed) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so that two threads can't both find the flag empty and start at once.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag unconditionally; each started operation reaches this once.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /**
     * Checks the purchase data's SHA1withRSA signature with the app's public key; any error fails.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from mSignatureBase64 again on every call.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            // A signature that does not match is rejected here; the one in AppActivityTest's
            // purchase test is rejected, giving -1003.
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as null data or signature or undecodable Base64, is logged and
            // counts as a failed check.
            Log.w(TAG, "Purchase verification: " + e);
        }
        // Reached both after an exception and after a plain mismatch.
        Log.w(TAG, "Purchase signature verification FAILED");
        return false;
    }

    private void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
