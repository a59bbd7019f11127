package aspiration.studio.photo.painter;

import com.google.ads.Ad;
import com.google.ads.AdListener;

/**
 * Shows the full-screen ad once it has loaded, if it is this activity's ad.
 */
final class AdLoadListener implements AdListener {
	AdLoadListener(MainPageActivity mainPageActivity) {
		activity = mainPageActivity;
	}

	public final void onReceiveAd(Ad ad) {
		// Skips stale ads and finishing activities.
		if (ad == activity.interstitialAd && !activity.isFinishing()) {
			activity.interstitialAd.show();
		}
	}

	final MainPageActivity activity;
}
