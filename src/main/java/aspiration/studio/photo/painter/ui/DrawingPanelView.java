package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The magnifier shown while a stroke is drawn: a square of the picture around the stroke's point,
 * placed in a top corner away from the finger. In region mode the overlay (the region borders or
 * the mask) is laid half transparent over the picture; in draw mode the picture is shown alone.
 */
public class DrawingPanelView extends View {
	private Bitmap picture;
	private Bitmap overlay;
	private boolean regionMode = true;

	// side of the magnifier on screen, and the screen width it is placed in
	private int size;
	private int screenWidth;
	// the canvas zoom; the magnifier shows size / zoomRatio picture pixels across
	private float zoomRatio = 1f;

	// the stroke's point in the picture and the finger on the screen; touchX < 0 while there is none
	private int touchX = -1;
	private int touchY = -1;
	private float fingerX;
	private float fingerY;

	private final Paint picturePaint = new Paint();
	private final Paint overlayPaint = new Paint();
	private final Paint framePaint = new Paint();
	private final Paint crossPaint = new Paint();

	public DrawingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picturePaint.setFilterBitmap(true);
		overlayPaint.setFilterBitmap(true);
		overlayPaint.setAlpha(128);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		crossPaint.setColor(Color.WHITE);
		crossPaint.setStrokeWidth(1);
	}

	/** Forgets the last point, so nothing is magnified until the next updateTouch. */
	public void reset() {
		touchX = -1;
		touchY = -1;
		invalidate();
	}

	public void setBitmaps(Bitmap picture, Bitmap overlay) {
		this.picture = picture;
		this.overlay = overlay;
		invalidate();
	}

	public void setSize(int size, int screenWidth) {
		this.size = size;
		this.screenWidth = screenWidth;
		invalidate();
	}

	/**
	 * Shows the picture around (x, y), given in picture pixels, away from the finger at (screenX,
	 * screenY) on the screen.
	 */
	public void updateTouch(int x, int y, float screenX, float screenY) {
		touchX = x;
		touchY = y;
		fingerX = screenX;
		fingerY = screenY;
		invalidate();
	}

	public void useRegionMode() {
		regionMode = true;
		invalidate();
	}

	public void useDrawMode() {
		regionMode = false;
		invalidate();
	}

	/** Follows the canvas zoom (1 at fit to screen), so the magnifier zooms with it. */
	public void setViewport(float zoomRatio) {
		this.zoomRatio = zoomRatio;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// touchX < 0 means no point since reset; a recycled picture cannot be drawn.
		if (picture == null || picture.isRecycled() || touchX < 0 || size <= 0) {
			return;
		}
		// One twentieth of the side: a 400 px magnifier sits 20 px from the edges.
		int margin = size / 20;
		int top = margin;
		int left = margin;
		// the top left corner, or the top right one while the finger is under the top left square
		if (fingerX < size + 2 * margin && fingerY < size + 2 * margin) {
			// Same margin on the right: on a 1080 px screen with size 400, left is 1080 - 400 - 20
			// = 660.
			left = screenWidth - size - margin;
		}

		canvas.save();
		canvas.clipRect(left, top, left + size, top + size);
		// Dark fill first, so parts of the square past the picture's edge are not transparent.
		canvas.drawARGB(255, 8, 8, 8);
		// the point (touchX, touchY) lands on the centre of the square
		canvas.translate(left + size / 2f, top + size / 2f);
		// Scaling before the last translate puts that shift in picture pixels; at zoomRatio 2 the
		// square shows size / 2 of them across.
		canvas.scale(zoomRatio, zoomRatio);
		canvas.translate(-touchX, -touchY);
		canvas.drawBitmap(picture, 0, 0, picturePaint);
		// The overlay is drawn at the picture's origin, so it only lines up if it shares the
		// picture's pixel grid.
		if (regionMode && overlay != null && !overlay.isRecycled()) {
			canvas.drawBitmap(overlay, 0, 0, overlayPaint);
		}
		canvas.restore();

		// Crosshair and frame come after restore, outside the zoom, so they keep their screen
		// size.
		float cx = left + size / 2f;
		float cy = top + size / 2f;
		canvas.drawLine(cx - size / 10f, cy, cx + size / 10f, cy, crossPaint);
		canvas.drawLine(cx, cy - size / 10f, cx, cy + size / 10f, crossPaint);
		canvas.drawRect(left, top, left + size, top + size, framePaint);
	}
}
