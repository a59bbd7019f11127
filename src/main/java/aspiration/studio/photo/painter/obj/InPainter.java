/*
 * Wraps a native inpainting routine. The constructor copies the source into an ARGB_8888 working
 * image and allocates a transparent result of the same size; runInpaint hands both to native code
 * with a patch size tied to the shorter side, and restoreSource copies the original back. The
 * result bitmap is cleared after every run and every restore.
 */
package aspiration.studio.photo.painter.obj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

public class InPainter {
	
	static {
		System.loadLibrary("photopainter_library");
	}

	private native void criminisiinpaint(Bitmap img, Bitmap result, int patchSize);

	private Bitmap source = null;
	private Bitmap image;
	private Bitmap result;

	public InPainter(Bitmap src) {
		source = null;
		
		if (image != null) {
			image.recycle();
			image = null;
		}
		
		if (result != null) {
			result.recycle();
			result = null;
		}
		
		System.gc();
		
		try {
			source = src;
			image = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
					Bitmap.Config.ARGB_8888);
			result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			Matrix mtx = new Matrix();
			canvas.drawBitmap(source, mtx, null);
			clearResult();
		} catch (OutOfMemoryError e) {
			Log.e("MobilePainter", "error not enough memory", e);
			source = null;
			image = null;
			result = null;
		} catch (Exception e) {
			Log.e("MobilePainter", "exception", e);
			source = null;
			image = null;
			result = null;
		}
	}

	/**
	 * Drops references only; nothing is recycled.
	 */
	public final void releaseBitmaps() {
		if (image != null)
			image = null;
		
		if (result != null)
			result = null;
	}

	public final void runInpaint() {
		// Patch size is the shorter side divided by 240, at least 2: 1200x800 gives 3, 400x300
		// gives 2.
		int patchSize = 2;

		if (image.getWidth() < image.getHeight())
			patchSize = image.getWidth() / 240;
		else
			patchSize = image.getHeight() / 240;

		if (patchSize < 2)
			patchSize = 2;

		criminisiinpaint(image, result, patchSize);
		clearResult();
	}

	public final Bitmap getImage() {
		return image;
	}

	public final Bitmap getResult() {
		return result;
	}

	/**
	 * SRC mode writes the transparent colour instead of blending it, so every pixel becomes fully
	 * transparent.
	 */
	private Bitmap clearResult() {
		if (result != null) {
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			canvas.drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
		}
		return result;
	}

	public final void restoreSource() {
		Canvas canvas = new Canvas(image);
		Matrix mtx = new Matrix();
		canvas.drawBitmap(source, mtx, null);
		clearResult();
	}
}
