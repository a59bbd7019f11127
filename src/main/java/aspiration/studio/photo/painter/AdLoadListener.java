package aspiration.studio.photo.painter;

import com.google.ads.a_2;
import com.google.ads.c_2;

/**
 * Shows the banner once it has loaded, if it is this activity's ad.
 */
final class AdLoadListener implements c_2 {
	AdLoadListener(MainPageActivity mainPageActivity) {
		activity = mainPageActivity;
	}

	public final void a(a_2 ad) {
		// Skips stale ads and finishing activities.
		if (ad == activity.adView && !activity.isFinishing()) {
			activity.adView.a();
		}
	}

	final MainPageActivity activity;
}
