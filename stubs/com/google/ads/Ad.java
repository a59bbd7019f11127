/* Stand-in for the ad SDK (not rebuilt): an ad. */
package com.google.ads;

public interface Ad {
}
