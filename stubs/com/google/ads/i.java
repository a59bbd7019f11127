/*
 * Stand-in for the ad SDK (not rebuilt): a full-screen ad. No network and no ad content: a load
 * is received at once, and showing does nothing.
 */
package com.google.ads;

import android.app.Activity;

public class i implements a_2 {
	private c_2 listener;
	private boolean loaded;

	public i(Activity activity, String unitId) {
	}

	/** Loads an ad; a listener set before or after is told once it is received. */
	public void a(d request) {
		loaded = true;
		if (listener != null) {
			listener.a(this);
		}
	}

	public void a(c_2 adListener) {
		listener = adListener;
		if (loaded) {
			listener.a(this);
		}
	}

	/** Shows the ad: there is nothing to show. */
	public void a() {
	}
}
