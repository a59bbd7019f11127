package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose icon turns with the device, and which can be highlighted with a frame to
 * point the user at it.
 */
public class AutoOrientedImageButton extends ImageButton {
	private int degrees;
	private boolean highlighted;
	private final Paint highlightPaint = new Paint();

	public AutoOrientedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlightPaint.setColor(0xffffeb3b);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(6);
	}

	/** Turns the icon against the device rotation, so it stays upright for the user. */
	public void rotateTo(int degrees) {
		this.degrees = degrees;
		invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		invalidate();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the icon turns; save and restore keep the rotation off the frame.
		canvas.save();
		canvas.rotate(-degrees, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
		if (highlighted) {
			// The 3 px inset is half the 6 px stroke, so the whole frame line stays inside the
			// view.
			canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, highlightPaint);
		}
	}
}
