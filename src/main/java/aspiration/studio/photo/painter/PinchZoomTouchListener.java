package aspiration.studio.photo.painter;

import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger pinch zooms the canvas; other touches go to the gesture detector.
 */
final class PinchZoomTouchListener implements	View.OnTouchListener {

	PinchZoomTouchListener(PaintingActivity paintingActivity, GestureDetector gesturedetector) {
		activity = paintingActivity;
		gestureDetector = gesturedetector;
		deltaX = 0.0F;
		deltaY = 0.0F;
		startDistance = 0.0F;
		distance = 0.0F;
		scale = 1.0F;
		startScale = 1.0F;
	}

	public final boolean onTouch(View view, MotionEvent motionevent) {
		boolean onTouch = false;
		// Action 5 is the second pointer going down: it records the start span and scale and hides
		// the drawing panel.
		if ((motionevent.getAction() & 0xff) == 5) {
			int event = motionevent.getPointerCount();
			if (!activity.hasPendingChange && event == 2) {
				activity.hasPendingChange = true;
				startScale = activity.canvasRenderer.getScale();
				deltaX = motionevent.getX(0) - motionevent.getX(1);
				deltaY = motionevent.getY(0) - motionevent.getY(1);
				// Span between the two fingers, e.g. dx 30 and dy 40 give 50.
				startDistance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				activity.drawingPanel.setVisibility(View.GONE);
				activity.drawingPanel.invalidate();
				onTouch = true;
			}
		} else if ((motionevent.getAction() & 0xff) == 6) {
			int event = motionevent.getPointerCount();
			if (activity.hasPendingChange && event == 2) {
				activity.hasPendingChange = false;
				deltaX = motionevent.getX(0) - motionevent.getX(1);
				deltaY = motionevent.getY(0) - motionevent.getY(1);
				distance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				// Scale is the current span over the start span, e.g. 100/50 gives 2; a start span
				// of 0 gives infinity or NaN.
				scale = distance / startDistance;
				activity.canvasRenderer.zoomTo(startScale, scale, 1);
				activity.drawingPanel.setViewport(activity.canvasRenderer.getZoomRatio());
				onTouch = true;
			}
		} else if (motionevent.getAction() == 2) {
			int event = motionevent.getPointerCount();
			if (activity.hasPendingChange && event == 2) {
				deltaX = motionevent.getX(0) - motionevent.getX(1);
				deltaY = motionevent.getY(0) - motionevent.getY(1);
				distance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				scale = distance / startDistance;
				activity.canvasRenderer.zoomTo(startScale, scale, 0);
				activity.drawingPanel.setViewport(activity.canvasRenderer.getZoomRatio());
				onTouch = true;
			}
		}
		if (!onTouch) {
			gestureDetector.onTouchEvent(motionevent);
		}
		// Always consumes the event.
		return true;
	}

	float scale;
	float startScale;
	final PaintingActivity activity;
	private final GestureDetector gestureDetector;
	float deltaX;
	float deltaY;
	float startDistance;
	float distance;
}
