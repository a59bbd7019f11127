package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour as a round dot of the brush size, centred in a framed panel.
 */
public class ColorPanelView extends View {
	private int color = Color.BLACK;
	private float brushSize;
	private final Paint dotPaint = new Paint();
	private final Paint borderPaint = new Paint();

	public ColorPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);
		borderPaint.setColor(0xff6e6e6e);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}

	public void setColor(int color) {
		this.color = color;
		update();
	}

	/** The dot's diameter in pixels. */
	public void setBrushSize(float size) {
		brushSize = size;
		update();
	}

	/** Takes the current colour and size into the dot and redraws it. */
	public void update() {
		// The size is read in onDraw, so only the colour has to go into the paint here.
		dotPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
		// Radius is half the size, so the size is the diameter; a dot wider than the panel is cut
		// at its edges.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize / 2f, dotPaint);
	}
}
