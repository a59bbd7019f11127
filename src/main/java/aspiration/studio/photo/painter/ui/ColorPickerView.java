package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: a saturation/value square on the left and a hue bar on its right. Hue
 * runs from 360 at the top of the bar to 0 at its bottom; in the square saturation grows to the
 * right and value grows upwards.
 */
public class ColorPickerView extends View {
	// sizes in dp
	private static final float SQUARE_SIZE = 200f;
	private static final float HUE_WIDTH = 30f;
	private static final float SPACING = 10f;
	private static final float TRACKER_RADIUS = 5f;

	private final float density;
	// room kept on every side for the trackers, which may reach past the panels
	private final float drawingOffset;

	private float hue = 360f;
	private float sat = 0f;
	private float val = 0f;

	private final RectF squareRect = new RectF();
	private final RectF hueRect = new RectF();

	private final Paint squarePaint = new Paint();
	private final Paint huePaint = new Paint();
	private final Paint trackerPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private Shader valShader;

	// 1 while a touch moves the square's tracker, 2 the hue bar's, 0 otherwise
	private int touchedPanel;

	private OnColorChangedListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		// 1.5 tracker radii of room per side: at density 2 that is 5 * 2 * 1.5 = 15 px.
		drawingOffset = TRACKER_RADIUS * density * 1.5f;
		trackerPaint.setAntiAlias(true);
		trackerPaint.setStyle(Paint.Style.STROKE);
		trackerPaint.setStrokeWidth(2f * density);
		trackerPaint.setColor(0xff1c1c1c);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff6e6e6e);
		borderPaint.setStrokeWidth(1f);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/** Moves both trackers to the given colour without telling the listener. */
	public void setColor(int color) {
		// Only the fields change; onDraw reads them, so no shader needs rebuilding.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		invalidate();
	}

	/** Rebuilds the panels for the current size and colour and redraws them. */
	public void refresh() {
		layoutPanels(getWidth(), getHeight());
		invalidate();
	}

	/** The inset in pixels that the drawing keeps from each edge of the view. */
	public float getDrawingOffset() {
		return drawingOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 with a 15 px offset: width 240 * 2 + 30 = 510 px, height 200 * 2 + 30 = 430
		// px.
		int width = (int) ((SQUARE_SIZE + SPACING + HUE_WIDTH) * density + 2 * drawingOffset);
		int height = (int) (SQUARE_SIZE * density + 2 * drawingOffset);
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		// the square keeps to the smaller room, so a narrow view gets a lower picker
		float square = Math.min(width - 2 * drawingOffset - (SPACING + HUE_WIDTH) * density,
				height - 2 * drawingOffset);
		// Unless the parent fixes the height, it shrinks to the square; a negative square counts
		// as 0.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = (int) (Math.max(square, 0) + 2 * drawingOffset);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutPanels(w, h);
	}

	private void layoutPanels(int w, int h) {
		float hueWidth = HUE_WIDTH * density;
		float spacing = SPACING * density;
		// Same rule as onMeasure, floored at 0 so a view too small for the hue bar gets empty
		// panels.
		float square = Math.max(0, Math.min(w - 2 * drawingOffset - spacing - hueWidth,
				h - 2 * drawingOffset));
		squareRect.set(drawingOffset, drawingOffset, drawingOffset + square, drawingOffset + square);
		hueRect.set(squareRect.right + spacing, drawingOffset, squareRect.right + spacing + hueWidth,
				drawingOffset + square);
		// With no room, valShader stays null and onDraw draws nothing.
		if (square > 0) {
			valShader = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.WHITE,
					Color.BLACK, Shader.TileMode.CLAMP);
			// One stop per degree: i = 0 is hue 360 at the top, i = 360 is hue 0 at the bottom.
			int[] hues = new int[361];
			for (int i = 0; i <= 360; i++) {
				hues[i] = Color.HSVToColor(new float[] { 360 - i, 1f, 1f });
			}
			huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null,
					Shader.TileMode.CLAMP));
		} else {
			valShader = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (valShader == null) {
			return;
		}
		// white to the pure hue across, multiplied by white to black downwards
		Shader satShader = new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE,
				Color.HSVToColor(new float[] { hue, 1f, 1f }), Shader.TileMode.CLAMP);
		// Rebuilt on each draw because the saturation gradient ends at the current hue.
		squarePaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(squareRect, borderPaint);
		canvas.drawRect(squareRect, squarePaint);
		float x = squareRect.left + sat * squareRect.width();
		float y = squareRect.top + (1f - val) * squareRect.height();
		// Dark ring on bright colours, white on dark ones, so the tracker stays visible.
		trackerPaint.setColor(val > 0.5f ? 0xff1c1c1c : Color.WHITE);
		canvas.drawCircle(x, y, TRACKER_RADIUS * density, trackerPaint);

		canvas.drawRect(hueRect, borderPaint);
		canvas.drawRect(hueRect, huePaint);
		// Hue 360 at the top, 0 at the bottom; hue 90 lands at (360 - 90) / 360 = three quarters
		// down.
		float hueY = hueRect.top + (360f - hue) / 360f * hueRect.height();
		trackerPaint.setColor(0xff1c1c1c);
		canvas.drawRect(hueRect.left - 2 * density, hueY - 2 * density, hueRect.right + 2 * density,
				hueY + 2 * density, trackerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// a touch within the trackers' reach of a panel counts for that panel
			if (inReach(squareRect, x, y)) {
				touchedPanel = 1;
			} else if (inReach(hueRect, x, y)) {
				touchedPanel = 2;
			} else {
				touchedPanel = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move keeps the panel chosen on the down, so dragging past its edge still adjusts
			// it, clamped.
			break;
		default:
			// Up, cancel and other actions end the drag without a colour change.
			touchedPanel = 0;
			return true;
		}
		if (touchedPanel == 1) {
			sat = clamp((x - squareRect.left) / squareRect.width());
			val = 1f - clamp((y - squareRect.top) / squareRect.height());
		} else if (touchedPanel == 2) {
			hue = 360f - 360f * clamp((y - hueRect.top) / hueRect.height());
		} else {
			// Returning false on the down means this view gets no further events of that gesture.
			return false;
		}
		invalidate();
		if (listener != null) {
			listener.onColorChanged(Color.HSVToColor(new float[] { hue, sat, val }));
		}
		return true;
	}

	private boolean inReach(RectF rect, float x, float y) {
		// width() > 0 rules out a zero-sized layout, where both panels collapse onto the offset.
		return rect.width() > 0 && x >= rect.left - drawingOffset && x <= rect.right + drawingOffset
				&& y >= rect.top - drawingOffset && y <= rect.bottom + drawingOffset;
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}
}
