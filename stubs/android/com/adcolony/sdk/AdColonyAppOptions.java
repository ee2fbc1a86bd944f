// Stand-in for the AdColony ads SDK: the options given when it is configured.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    String userId;
    boolean keepScreenOn;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        return this;
    }
}
