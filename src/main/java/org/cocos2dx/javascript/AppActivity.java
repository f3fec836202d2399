/*
 * Starts the ad, Facebook and billing controllers once the Cocos activity exists, and routes
 * activity results and the activity's destruction to GooglePlayPay.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: sets up ads, Facebook and billing, and hands billing its results.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdController.registerAdController(this);
        FBController.sharedFBController(this);
        GooglePlayPay.initByActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base activity handles the result first; GooglePlayPay then receives every request
        // code, not only billing's.
        GooglePlayPay.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // GooglePlayPay hears of the destruction before the base activity runs its own onDestroy.
        GooglePlayPay.onActivityDestroy();
        super.onDestroy();
    }
}
