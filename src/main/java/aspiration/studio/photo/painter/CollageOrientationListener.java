package aspiration.studio.photo.painter;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * <p>The orientation listener used to listen to the orientation
 * of the device used at collage making</p>
 *
 */
final class CollageOrientationListener extends OrientationEventListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>The index of the last phone orientation (0 to 3)
	 * before the next orientation change happen</p>
	 */
	int lastOrientation = 0;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param c the context of the application
	 * @param a the collage making activity
	 */
	CollageOrientationListener(final CollageActivity a, final Context c) {
		super(c, SensorManager.SENSOR_DELAY_NORMAL);
		activity = a;
	}
	
	/**
	 * <p>Trigger when the device orientation is changed; rotates the
	 * activity's views to 0, 90, 180 or 270 degrees</p>
	 * 
	 * @param orientation the current orientation of the device
	 */
	public final void onOrientationChanged(final int orientation) {
		// All five views must be present; an early reading before they are set is ignored.
		if (activity.addButton == null || activity.deleteButton == null
				|| activity.moveButton == null || activity.textButton == null
				|| activity.saveButton == null) {
			return;
		}
		// Each band is 20 degrees wide around 0, 90, 180 or 270; readings in between, for example
		// 45, keep the current rotation, as does the unknown reading (-1) of a device laid flat.
		if (orientation >= 0 && orientation < 10 || orientation > 350) {
			// The views are rotated only when the band changes, not on every sensor reading.
			if (lastOrientation != 0) {
				activity.addButton.rotateTo(0);
				activity.deleteButton.rotateTo(0);
				activity.moveButton.rotateTo(0);
				activity.saveButton.rotateTo(0);
				activity.textButton.rotateTo(0);
				lastOrientation = 0;
			}
		}
		if (orientation < 100 && orientation > 80) {
			if (lastOrientation != 1) {
				activity.addButton.rotateTo(90);
				activity.deleteButton.rotateTo(90);
				activity.moveButton.rotateTo(90);
				activity.saveButton.rotateTo(90);
				activity.textButton.rotateTo(90);
				lastOrientation = 1;
			}
		}
		if (orientation < 190 && orientation > 170) {
			if (lastOrientation != 2) {
				activity.addButton.rotateTo(180);
				activity.deleteButton.rotateTo(180);
				activity.moveButton.rotateTo(180);
				activity.saveButton.rotateTo(180);
				activity.textButton.rotateTo(180);
				lastOrientation = 2;
			}
		}
		if (orientation < 280 && orientation > 260) {
			if (lastOrientation != 3) {
				activity.addButton.rotateTo(270);
				activity.deleteButton.rotateTo(270);
				activity.moveButton.rotateTo(270);
				activity.saveButton.rotateTo(270);
				activity.textButton.rotateTo(270);
				lastOrientation = 3;
			}
		}
	}
}
