/* Stand-in for the ad SDK (not rebuilt): told when an ad was received. */
package com.google.ads;

public interface c_2 {
	void a(a_2 ad);
}
