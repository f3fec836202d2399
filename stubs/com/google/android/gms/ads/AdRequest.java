package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad request (AdMob can't be had here): the stand-in ads read nothing from it.
 */
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
