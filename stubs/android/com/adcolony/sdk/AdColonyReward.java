// Stand-in for the AdColony ads SDK: the reward of a watched ad.
package com.adcolony.sdk;

public class AdColonyReward {
}
