// Stand-in for the AdColony ads SDK: the zone of a request that was not filled.
package com.adcolony.sdk;

public class AdColonyZone {
}
