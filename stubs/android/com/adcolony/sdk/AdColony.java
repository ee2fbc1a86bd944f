// Stand-in for the AdColony ads SDK, which no registry here serves: once configured, a request
// for an interstitial is filled at once.
package com.adcolony.sdk;

import android.content.Context;

public class AdColony {
    private static boolean configured;
    static AdColonyRewardListener rewardListener;

    public static boolean configure(Context context, AdColonyAppOptions options, String appId, String... zoneIds) {
        configured = true;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        if (listener == null) {
            return false;
        }
        if (configured) {
            listener.onRequestFilled(new AdColonyInterstitial(listener));
        } else {
            listener.onRequestNotFilled(new AdColonyZone());
        }
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }
}
