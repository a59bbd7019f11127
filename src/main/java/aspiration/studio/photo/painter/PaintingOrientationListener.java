/*
 * Turns the painting screen's seven toolbar buttons to follow how the device is held, using the
 * sensor orientation in degrees. Each reading is matched against four narrow bands. lastRotation
 * remembers the band applied last, so the buttons are only rotated when the band changes. As with
 * any OrientationEventListener, readings arrive only after enable() is called on it.
 */
package aspiration.studio.photo.painter;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class PaintingOrientationListener extends OrientationEventListener {
	PaintingOrientationListener(PaintingActivity paintingActivity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		lastRotation = 0;
		activity = paintingActivity;
	}

	/**
	 * orientation is degrees clockwise from the device's natural position, 0 to 359, or -1 when
	 * unknown.
	 */
	public final void onOrientationChanged(int orientation) {
		// A reading that arrives before all seven buttons exist is dropped, and lastRotation does
		// not change.
		if (activity.styleButton != null && activity.modeButton != null && activity.brushButton != null
				&& activity.saveOptionButton != null && activity.exportButton != null
				&& activity.shareButton != null && activity.likeButton != null) {
			// Each band is ±10 degrees around 0, 90, 180 or 270; between bands the last rotation
			// stays, which avoids flicker near the edges. The unknown reading (-1) of a device laid
			// flat keeps it too.
			if ((orientation >= 0 && orientation < 10 || orientation > 350) && lastRotation != 0) {
				activity.styleButton.rotateTo(0);
				activity.modeButton.rotateTo(0);
				activity.brushButton.rotateTo(0);
				activity.saveOptionButton.rotateTo(0);
				activity.exportButton.rotateTo(0);
				activity.shareButton.rotateTo(0);
				activity.likeButton.rotateTo(0);
				lastRotation = 0;
			}
			// Example: a reading of 85 lands here. If lastRotation is already 1, nothing happens;
			// otherwise every button turns to 90 and lastRotation becomes 1. The bounds are
			// exclusive, so 80 and 100 match no band.
			if (orientation < 100 && orientation > 80 && lastRotation != 1) {
				activity.styleButton.rotateTo(90);
				activity.modeButton.rotateTo(90);
				activity.brushButton.rotateTo(90);
				activity.saveOptionButton.rotateTo(90);
				activity.exportButton.rotateTo(90);
				activity.shareButton.rotateTo(90);
				activity.likeButton.rotateTo(90);
				lastRotation = 1;
			}
			if (orientation < 190 && orientation > 170 && lastRotation != 2) {
				activity.styleButton.rotateTo(180);
				activity.modeButton.rotateTo(180);
				activity.brushButton.rotateTo(180);
				activity.saveOptionButton.rotateTo(180);
				activity.exportButton.rotateTo(180);
				activity.shareButton.rotateTo(180);
				activity.likeButton.rotateTo(180);
				lastRotation = 2;
			}
			// A reading of 265 turns the buttons to 270 and stores 3; 260 itself falls outside the
			// band.
			if (orientation < 280 && orientation > 260 && lastRotation != 3) {
				activity.styleButton.rotateTo(270);
				activity.modeButton.rotateTo(270);
				activity.brushButton.rotateTo(270);
				activity.saveOptionButton.rotateTo(270);
				activity.exportButton.rotateTo(270);
				activity.shareButton.rotateTo(270);
				activity.likeButton.rotateTo(270);
				lastRotation = 3;
			}
		}
	}

	final PaintingActivity activity;
	/**
	 * Index 0 to 3 of the band applied last (0, 90, 180, 270 degrees). It starts at 0, so a first
	 * upright reading rotates nothing.
	 */
	int lastRotation;
}
