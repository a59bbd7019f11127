package aspiration.studio.photo.painter.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import aspiration.studio.photo.painter.InPaintingActivity;

/**
 * The inpainting screen's gestures: in the marking modes (2001 brush, 2004 eraser, 2005 lasso) a
 * finger down starts a stroke and moving continues it; in view mode (2002) a drag pans and a double
 * tap zooms in at the point, or back to fit when zoomed.
 */
public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Must be set before the first gesture arrives, because every callback reads it.
	 */
	private InPaintingActivity activity;

	public void setActivity(InPaintingActivity activity) {
		this.activity = activity;
	}

	private boolean isMarking() {
		return activity.mode == 2001 || activity.mode == 2004 || activity.mode == 2005;
	}

	// pathSize 0 starts a stroke, above 0 continues it
	private void stroke(int pathSize, MotionEvent e) {
		// Both the image point and the raw view point are passed on.
		float[] coords = activity.toImageCoords(e.getX(), e.getY());
		activity.drawStroke(pathSize, coords[0], coords[1], e.getX(), e.getY());
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (isMarking()) {
			stroke(0, e);
		}
		// Returning true claims the gesture, so the scroll and double tap events that follow are
		// delivered.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isMarking()) {
			// e2 is the latest event of the drag, so the stroke continues to where the finger is
			// now.
			stroke(1, e2);
		} else if (activity.mode == 2002) {
			// the preview moves the image by half the pan, so the pan is doubled to follow the finger
			activity.zoomController.panBy((int) (-distanceX * 2), (int) (-distanceY * 2));
			activity.zoomController.redraw();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (activity.mode == 2002) {
			// A double tap toggles the zoom: back to fit when zoomed, otherwise zoom in around the
			// tapped point.
			if (activity.zoomController.isZoomed())
				activity.zoomController.fitToView();
			else
				activity.zoomController.panTo(e.getX(), e.getY());
			// Runs on both branches so the panel's viewport always follows the new zoom.
			activity.drawingPanel.setViewport(activity.zoomController.getZoomRatio());
		}
		return true;
	}
}
