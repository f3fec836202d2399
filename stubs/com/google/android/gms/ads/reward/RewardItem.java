package com.google.android.gms.ads.reward;

/**
 * Stand-in for AdMob's reward (AdMob can't be had here); the game only logs that one came.
 */
public interface RewardItem {
}
