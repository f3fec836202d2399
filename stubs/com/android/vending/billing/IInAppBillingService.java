package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (AIDL, API 3), which can't be had here.
 * Stub.asInterface answers with a store where nothing is paid: in-app billing is supported, each
 * asked product has its details, nothing is owned and a buy is refused as not paid. Only a
 * test's own call (Stub.startBuysWith) has it start a buy instead.
 */
public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final int OK = 0;
        private static final int USER_CANCELED = 1;
        private static final int ITEM_NOT_OWNED = 8;
        private static PendingIntent buyIntent = null;

        public static IInAppBillingService asInterface(IBinder binder) {
            // Ignores the binder and returns a new store, whereas the real Stub wraps the bound
            // service's binder.
            return new Stub();
        }

        /**
         * A test's call: buys start the given purchase screen instead of being refused; null
         * refuses them again.
         */
        public static void startBuysWith(PendingIntent intent) {
            buyIntent = intent;
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return OK;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
            Bundle reply = new Bundle();
            // No RESPONSE_CODE is put, unlike the real service. getInt then reads 0, which is OK.
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", buyIntent == null ? USER_CANCELED : OK);
            reply.putParcelable("BUY_INTENT", buyIntent);
            return reply;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = new Bundle();
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return reply;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }
    }
}
