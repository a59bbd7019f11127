package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * An image with a label laid over its bottom on a dark band, the text sized to the given width.
 */
public class LabelledImageView extends ImageView {
	private String label;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();

	public LabelledImageView(Context context) {
		super(context);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 0x99 alpha makes the band about 60% opaque black, so the image still shows through.
		bandPaint.setColor(0x99000000);
	}

	/** The text is a tenth of the width high, smaller when the label would not fit in 90% of it. */
	public void setLabel(String label, int width) {
		this.label = label;
		// A tenth of the width, but never under 1, so a zero or negative width still gives a
		// usable size to measure with; a width of 300 gives 30.
		float textSize = Math.max(width / 10f, 1f);
		textPaint.setTextSize(textSize);
		float textWidth = textPaint.measureText(label);
		// Text width grows in step with size, so scaling by the fit ratio brings it to 90% of the
		// width; at width 300, a label measuring 400 at size 30 drops to 30 * 270 / 400 = 20.25.
		if (textWidth > width * 0.9f) {
			textPaint.setTextSize(textSize * width * 0.9f / textWidth);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no label, only the image is drawn, with no band.
		if (label == null || label.length() == 0) {
			return;
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// One line of text plus half the text size as room above and below.
		float bandHeight = metrics.descent - metrics.ascent + textPaint.getTextSize() / 2;
		float bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(getPaddingLeft(), bottom - bandHeight, getWidth() - getPaddingRight(), bottom, bandPaint);
		// Ascent is negative, so this baseline puts the middle of the glyph box at the middle of
		// the band.
		canvas.drawText(label, getWidth() / 2f, bottom - bandHeight / 2 - (metrics.ascent + metrics.descent) / 2,
				textPaint);
	}
}
