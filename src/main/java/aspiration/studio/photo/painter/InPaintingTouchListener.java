package aspiration.studio.photo.painter;

import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * <p>The touch listener used in the in-painting mode that handles
 * two finger zooming and passes other touches to a gesture detector</p>
 *
 */
final class InPaintingTouchListener implements OnTouchListener {
	
	/**
	 * <p>The reference to the activity object</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>The reference to the gesture detector</p>
	 */
	private final GestureDetector gestureDetector;
	
	/**
	 * <p>The x distance between the two fingers</p>
	 */
	float deltaX;
	
	/**
	 * <p>The y distance between the two fingers</p>
	 */
	float deltaY;
	
	/**
	 * <p>The start span of the two finger</p>
	 */
	float startSpan;
	
	/**
	 * <p>The current span of two finger</p>
	 */
	float span;
	
	/**
	 * <p>The current zoom scale factor</p>
	 */
	float scaleFactor;
	
	/**
	 * <p>The initial scale</p>
	 */
	float initialScale;
	
	/**
	 * <p>This is the constructor for the touch listener</p>
	 * 
	 * @param a a reference to the current activity object
	 * @param gd the reference to the gesture detector
	 */
	InPaintingTouchListener(final InPaintingActivity a, final GestureDetector gd) {
		activity = a;
		gestureDetector = gd;
		deltaX = 0.0f;
		deltaY = 0.0f;
		startSpan = 0.0f;
		span = 0.0f;
		scaleFactor = 1.0f;
		initialScale = 1.0f;
	}
	
	/**
	 * <p>The touch listener function that is triggered when the user
	 * stroke or taps on the screen</p>
	 */
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		boolean pinchHandled = false;
		// Masking the action strips the pointer index bits, so a second finger going down matches
		// here whatever its index.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			int pointerCount = event.getPointerCount();
			// Only a second finger starts a pinch; a third finger or a repeated event while
			// pinching is passed to the gesture detector.
			if (!activity.pinching && pointerCount == 2) {
				activity.pinching = true;
				initialScale = activity.zoomController.getScale();
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				// The start distance between the fingers is the base of the scale; for fingers 300
				// and 400 pixels apart on the two axes it is 500.
				startSpan = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				// The overlay is hidden during the pinch, and setViewport below refreshes it with the
				// new scale.
				activity.drawingPanel.setVisibility(View.GONE);
				activity.drawingPanel.invalidate();
				pinchHandled = true;
			}
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			int pointerCount = event.getPointerCount();
			if (activity.pinching && pointerCount == 2) {
				activity.pinching = false;
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				span = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				// The factor is relative to the start: a span of 750 over a start of 500 gives
				// 1.5. A start span of 0 would give infinity or NaN.
				scaleFactor = span / startSpan;
				// The last argument is 1 when the pinch ends and 0 while it is in progress.
				activity.zoomController.zoomTo(initialScale, scaleFactor, 1);
				activity.drawingPanel.setViewport(activity.zoomController.getZoomRatio());
				pinchHandled = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int pointerCount = event.getPointerCount();
			if (activity.pinching && pointerCount == 2) {
				deltaX = event.getX(0) - event.getX(1);
				deltaY = event.getY(0) - event.getY(1);
				span = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
				scaleFactor = span / startSpan;
				activity.zoomController.zoomTo(initialScale, scaleFactor, 0);
				activity.drawingPanel.setViewport(activity.zoomController.getZoomRatio());
				pinchHandled = true;
			}
		}
		if (!pinchHandled) {
			gestureDetector.onTouchEvent(event);
		}
		// Every touch is consumed, so views below never receive these events.
		return true;
	}
}
