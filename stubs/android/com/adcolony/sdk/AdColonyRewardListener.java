// Stand-in for the AdColony ads SDK: told of each reward.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
