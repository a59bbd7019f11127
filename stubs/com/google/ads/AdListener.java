/* Stand-in for the ad SDK (not rebuilt): told when an ad was received. */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);
}
