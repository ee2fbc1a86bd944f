// Stand-in for AppLovin MAX's banner, which no registry here serves: a plain view that shows no ad.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

public class MaxAdView extends View {
    private boolean loaded;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    public void loadAd() {
        loaded = true;
    }

    public void destroy() {
        loaded = false;
    }
}
