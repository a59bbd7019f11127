package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;

import aspiration.studio.photo.painter.PaintingActivity;

/**
 * The painter surface's gestures, by the activity's mode: strokes in 2001 and 2005, a tap that
 * starts painting in 2004, and zoom, pan and frame or texture flings in 2002. Each gesture counts
 * its hint in the "hinter" preferences up to the value at which refreshUi stops showing it.
 */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	private PaintingActivity activity;
	private int renderStyle;
	private int frameStyle;

	public final void setActivity(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void setRenderStyle(int style) {
		renderStyle = style;
	}

	public final void setFrameStyle(int style) {
		frameStyle = style;
	}

	private void count(String key, int limit) {
		SharedPreferences prefs = activity.getSharedPreferences("hinter", Context.MODE_PRIVATE);
		int value = prefs.getInt(key, 0);
		// This method never raises a counter past limit; commit writes it before returning.
		if (value < limit) {
			prefs.edit().putInt(key, value + 1).commit();
		}
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		// A finger down starts the stroke; dispatchTouchEvent ends it on ACTION_UP.
		if (activity.mode == 2001 || activity.mode == 2005) {
			float[] point = activity.toCanvasCoords(e.getX(), e.getY());
			activity.drawStroke(0, point[0], point[1], e.getX(), e.getY());
			// Counted at every stroke start, capped at 1.
			count(activity.mode == 2001 ? "createdregion_count" : "draw_count", 1);
		}
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (activity.mode == 2001 || activity.mode == 2005) {
			float[] point = activity.toCanvasCoords(e2.getX(), e2.getY());
			activity.drawStroke(1, point[0], point[1], e2.getX(), e2.getY());
		} else if (activity.mode == 2002) {
			// The renderer halves the pan when it places the image, so the image follows the finger
			// at twice the distance.
			activity.canvasRenderer.panBy((int) (-2 * distanceX), (int) (-2 * distanceY));
			activity.canvasRenderer.redraw();
		}
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		if (activity.mode == 2004) {
			// The mapping of toCanvasCoords; dispatchTouchEvent records its inputs in the draw
			// modes only, so they are read from the renderer here.
			ZoomablePreview renderer = activity.canvasRenderer;
			// The offset is halved as in toCanvasCoords: at scale 2 and offset 100, a tap at x 250
			// gives (250 - 50) / 2 = 100.
			int x = (int) ((e.getX() - renderer.getOffsetX() / 2f) / renderer.getScale());
			int y = (int) ((e.getY() - renderer.getOffsetY() / 2f) / renderer.getScale());
			// Other code locking on the paint bitmap waits while the stroke begins.
			synchronized (activity.paintBitmap) {
				activity.brushPainter.beginStroke(x, y);
			}
			// The mode changes before refreshUi, so the refresh sees 2003.
			activity.mode = 2003;
			activity.refreshUi();
			int brushHint = activity.getSharedPreferences("hinter", Context.MODE_PRIVATE).getInt("brush_count", 0);
			// Which hint is counted depends on whether brush_count has been counted at all.
			count(brushHint > 0 ? "paintregion_count" : "paintstart_count", 2);
		}
		return true;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent e) {
		if (activity.mode == 2002) {
			if (activity.canvasRenderer.isZoomed()) {
				activity.canvasRenderer.fitToView();
			} else {
				activity.canvasRenderer.panTo(e.getX(), e.getY());
			}
			// The magnifier follows the new zoom, whichever branch ran.
			activity.drawingPanel.setViewport(activity.canvasRenderer.getZoomRatio());
			count("zoom_count", 2);
		}
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (activity.mode == 2002) {
			// Left or up steps forward, right or down back, wrapping around.
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// Adding 4 is minus 1 modulo 5, so style 0 flung right gives 4.
				frameStyle = (frameStyle + (velocityX < 0 ? 1 : 4)) % 5;
				activity.applyFrameStyle(frameStyle);
				count("swipe_count1", 2);
			} else {
				// Adding 3 is minus 1 modulo 4, so style 0 flung down gives 3.
				renderStyle = (renderStyle + (velocityY < 0 ? 1 : 3)) % 4;
				activity.applyRenderStyle(renderStyle);
				count("swipe_count2", 1);
			}
		}
		return true;
	}
}
