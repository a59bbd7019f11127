/*
 * Stand-in for the ad SDK (not rebuilt): a full-screen ad. No network and no ad content: a load
 * is received at once, and showing does nothing.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Activity activity, String unitId) {
	}

	/** Loads an ad; a listener set before or after is told once it is received. */
	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) {
			listener.onReceiveAd(this);
		}
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
		if (loaded) {
			listener.onReceiveAd(this);
		}
	}

	/** Shows the ad: there is nothing to show. */
	public void show() {
	}
}
