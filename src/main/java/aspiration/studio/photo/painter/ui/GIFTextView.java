package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * A hint: an animated GIF centred above a line of text. Where the GIF cannot be decoded as a movie
 * its first frame is shown still.
 */
public class GIFTextView extends TextView {
	private Movie movie;
	private Bitmap frame;
	private long movieStart;
	private final int basePaddingTop;
	private final Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public GIFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		basePaddingTop = getPaddingTop();
		setGravity(Gravity.CENTER_HORIZONTAL);
		setTextColor(Color.WHITE);
		setBackgroundColor(0x99000000);
	}

	public void setGifResource(int resId) {
		// the first frame gives the picture's size on screen; the movie, when decoded, animates it
		frame = BitmapFactory.decodeResource(getResources(), resId);
		InputStream in = getResources().openRawResource(resId);
		// A null movie leaves onDraw drawing the still frame.
		movie = Movie.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 0 means not started; the first animated draw sets the start time.
		movieStart = 0;
		int pictureHeight = frame != null ? frame.getHeight() : 0;
		// the text starts below the picture
		setPadding(getPaddingLeft(), basePaddingTop + pictureHeight, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	/** Shows the text below the picture, textSize in pixels. */
	public void showText(String text, int textSize) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn first, then the picture in the top padding.
		super.onDraw(canvas);
		if (frame == null) {
			return;
		}
		float left = (getWidth() - frame.getWidth()) / 2f;
		if (movie != null && movie.width() > 0 && movie.height() > 0) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			// A duration of 0 would make the modulo throw, so a one second loop is used instead.
			int duration = movie.duration() > 0 ? movie.duration() : 1000;
			movie.setTime((int) ((now - movieStart) % duration));
			canvas.save();
			canvas.translate(left, basePaddingTop);
			// The movie is stretched to the first frame's size, the room the padding keeps for it.
			canvas.scale((float) frame.getWidth() / movie.width(), (float) frame.getHeight() / movie.height());
			movie.draw(canvas, 0, 0, picturePaint);
			canvas.restore();
			// Asks for the next frame, so the view keeps redrawing while the movie is shown.
			postInvalidateOnAnimation();
		} else {
			canvas.drawBitmap(frame, left, basePaddingTop, picturePaint);
		}
	}
}
