package aspiration.studio.photo.painter;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * <p>The orientation listener used in the in-painting application</p>
 *
 */
final class InPaintingOrientationListener extends OrientationEventListener {
	
	/**
	 * <p>The in-painting activity whose views are rotated</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>The index of the last phone orientation (0 to 3)
	 * before the next orientation change happen</p>
	 */
	int lastOrientation = 0;
	
	/**
	 * <p>This is the constructor for the listener</p>
	 * 
	 * @param c the reference to the current application context
	 * @param a the reference to the in-painting activity used by the app
	 */
	InPaintingOrientationListener(final InPaintingActivity a, final Context c) {
		super(c, SensorManager.SENSOR_DELAY_NORMAL);
		activity = a;
	}
	
	/**
	 * <p>Trigger when the orientation is changed; rotates the activity's
	 * views to 0, 90, 180 or 270 degrees</p>
	 * 
	 * @param orientation the current orientation of the device used by the app
	 */
	public final void onOrientationChanged(final int orientation) {
		// All five views must be present; an early reading before they are set is ignored.
		if (activity.btnRun == null || activity.btnBrush == null
				|| activity.btnLasso == null
				|| activity.btnSave == null
				|| activity.btnEraser == null) {
			return;
		}
		// Each band is 20 degrees wide around 0, 90, 180 or 270; readings in between, for example
		// 45, keep the current rotation, as does the unknown reading (-1) of a device laid flat.
		if (orientation >= 0 && orientation < 10 || orientation > 350) {
			// The views are rotated only when the band changes, not on every sensor reading.
			if (lastOrientation != 0) {
				activity.btnRun.rotateTo(0);
				activity.btnBrush.rotateTo(0);
				activity.btnLasso.rotateTo(0);
				activity.btnEraser.rotateTo(0);
				activity.btnSave.rotateTo(0);
				lastOrientation = 0;
			}
		}
		if (orientation < 100 && orientation > 80) {
			if (lastOrientation != 1) {
				activity.btnRun.rotateTo(90);
				activity.btnBrush.rotateTo(90);
				activity.btnLasso.rotateTo(90);
				activity.btnEraser.rotateTo(90);
				activity.btnSave.rotateTo(90);
				lastOrientation = 1;
			}
		}
		if (orientation < 190 && orientation > 170) {
			if (lastOrientation != 2) {
				activity.btnRun.rotateTo(180);
				activity.btnBrush.rotateTo(180);
				activity.btnLasso.rotateTo(180);
				activity.btnEraser.rotateTo(180);
				activity.btnSave.rotateTo(180);
				lastOrientation = 2;
			}
		}
		if (orientation < 280 && orientation > 260) {
			if (lastOrientation != 3) {
				activity.btnRun.rotateTo(270);
				activity.btnBrush.rotateTo(270);
				activity.btnLasso.rotateTo(270);
				activity.btnEraser.rotateTo(270);
				activity.btnSave.rotateTo(270);
				lastOrientation = 3;
			}
		}
	}
}
