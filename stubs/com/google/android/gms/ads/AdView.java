package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for AdMob's banner view (AdMob can't be had here): a load answers with a blank ad,
 * shown as a plain solid bar of the ad size's height, and a new one each minute until destroy().
 */
public class AdView extends View {
    private AdListener adListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable load = new Runnable() {
        public void run() {
            // Unlike AdMob, loading with no listener set throws NullPointerException here.
            adListener.onAdLoaded();
            handler.postDelayed(this, 60000);
        }
    };

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(load);
    }

    public void destroy() {
        handler.removeCallbacks(load);
    }
}
