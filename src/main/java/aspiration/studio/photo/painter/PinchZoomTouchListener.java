/*
 * Touch handler for the painting canvas that turns a two-finger pinch into zoom and sends other
 * touches to a gesture detector. A second finger going down starts a pinch: it stores the
 * renderer's scale and the finger span, and sets the activity's shared pinching flag. Moves
 * rescale relative to that start. A finger lifting does the last zoom step and clears the flag.
 * After each zoom step the drawing panel gets a new viewport.
 */
package aspiration.studio.photo.painter;

import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class PinchZoomTouchListener implements	View.OnTouchListener {

	PinchZoomTouchListener(PaintingActivity paintingActivity, GestureDetector detector) {
		activity = paintingActivity;
		gestureDetector = detector;
		deltaX = 0.0F;
		deltaY = 0.0F;
		startDistance = 0.0F;
		distance = 0.0F;
		scale = 1.0F;
		startScale = 1.0F;
	}

	public final boolean onTouch(View view, MotionEvent event) {
		boolean pinchHandled = false;
		// The second pointer going down it records the start span and scale and hides
		// the drawing panel.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			int pointerCount = event.getPointerCount();
			// The pinching flag keeps a third finger from restarting the pinch; a pinch begins
			// only when exactly two pointers are down.
			if (!activity.pinching && pointerCount == 2) {
				activity.pinching = true;
				startScale = activity.canvasRenderer.getScale();
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				// The span is the straight-line distance between the two pointers; for example, dx
				// 30 and dy 40 give 50.
				startDistance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				activity.drawingPanel.setVisibility(View.GONE);
				activity.drawingPanel.invalidate();
				pinchHandled = true;
			}
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			int pointerCount = event.getPointerCount();
			// At ACTION_POINTER_UP the count still includes the lifting finger, so a count of 2
			// means a two-finger pinch is ending.
			if (activity.pinching && pointerCount == 2) {
				activity.pinching = false;
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				distance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				// The ratio is relative to the start span: a start of 50 and a span of 100 now
				// give 2. A start span of 0 yields an infinite or NaN ratio.
				scale = distance / startDistance;
				// This call passes 1 as the last argument, where the move branch passes 0.
				activity.canvasRenderer.zoomTo(startScale, scale, 1);
				activity.drawingPanel.setViewport(activity.canvasRenderer.getZoomRatio());
				pinchHandled = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// ACTION_MOVE events carry no pointer index bits, so the raw action can be compared
			// directly without masking.
			int pointerCount = event.getPointerCount();
			if (activity.pinching && pointerCount == 2) {
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				distance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				scale = distance / startDistance;
				activity.canvasRenderer.zoomTo(startScale, scale, 0);
				activity.drawingPanel.setViewport(activity.canvasRenderer.getZoomRatio());
				pinchHandled = true;
			}
		}
		// Single-finger touches, extra fingers and anything outside a pinch go to the gesture
		// detector instead.
		if (!pinchHandled) {
			gestureDetector.onTouchEvent(event);
		}
		// Returning true keeps this view receiving the rest of each touch sequence, whether or not
		// the pinch logic used the event.
		return true;
	}

	/**
	 * The current pinch ratio; zoomTo receives it together with startScale, the renderer scale
	 * captured when the pinch began.
	 */
	float scale;
	float startScale;
	final PaintingActivity activity;
	private final GestureDetector gestureDetector;
	float deltaX;
	float deltaY;
	/**
	 * Set only when a pinch starts, then reused by every later move and by the final lift.
	 */
	float startDistance;
	float distance;
}
