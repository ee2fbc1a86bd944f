// Stand-in for the Wannads offerwall SDK, which no registry here serves: it keeps the user it was
// given and records what was asked of it.
package com.wannads.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private static b_2 instance;
    public String userId;
    public final List<String> asked = new ArrayList<>();

    public static b_2 p() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** Set up with the app's key and secret for a user. */
    public void B(Context context, String apiKey, String apiSecret, String userId) {
        this.userId = userId;
        asked.add("setup");
    }

    /** The user whose offers are shown. */
    public void N(String userId) {
        this.userId = userId;
        asked.add("user");
    }

    public void Q() {
        asked.add("Q");
    }

    public void P() {
        asked.add("P");
    }
}
