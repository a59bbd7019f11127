/*
 * Decodes an image from a content Uri at reduced size. A bounds-only pass reads the image's
 * dimensions, and a target size is worked out from the display and the app's heap class. A second
 * pass then decodes with a power-of-two sample size into RGB_565. Any failure is logged and gives
 * null.
 */
package aspiration.studio.bitmap;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {
	
	/**
	 * A method that reduces the input bitmap by the
	 * scaling factor
	 */
	public static Bitmap loadScaledBitmap(Activity activity, Uri uri) {
		
		Bitmap bitmap = null;
		
		try {
			
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    o.inScaled = false;
		    // Read through the content resolver, as the decoding below is, so a Uri with no local
		    // file path still gives its size.
		    InputStream in = activity.getContentResolver().openInputStream(uri);
		    BitmapFactory.decodeStream(in, null, o);
		    in.close();

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// screenWidth always ends up as the shorter display side and screenHeight as the
			// longer, whatever the orientation.
			int screenWidth = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels;
			int screenHeight = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;
			int memoryClass = ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			long bitmapAvailHeapSize = memoryClass * 1024 * 1024;
			int bytesPerPixel = 4; // 4 bytes per pixel
			// Caps the longer side from the heap. With a memory class of 64, 67,108,864 / 4 / 28 =
			// 599,186, whose square root is 774, so a 1080x1920 display becomes 435x774 with its
			// aspect ratio kept.
			long maxBitmapPixels = (long)(Math.sqrt(bitmapAvailHeapSize / bytesPerPixel / 28)); 
			if(screenHeight > maxBitmapPixels) {
				screenWidth = (int) (maxBitmapPixels * screenWidth / screenHeight);
				screenHeight = (int) maxBitmapPixels;
			}
		    
			int scale = 1;
		    if (o.outHeight > screenWidth || o.outWidth > screenWidth) {
		        // Each term rounds log2(source / target) and raises 2 to it, and the larger wins.
		        // A 4000x3000 image against 435x774 gives 4 and 8, so scale is 8. A negative
		        // exponent yields a fraction that the int cast can make 0, which the decoder
		        // treats like 1.
		        scale = (int)Math.max(Math.pow(2, (int) Math.round(Math.log(screenHeight / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))),
		        		Math.pow(2, (int) Math.round(Math.log(screenWidth / (double) Math.min(o.outHeight, o.outWidth)) / Math.log(0.5))));
		    }
	
			// perform the actual decoding
			o.inJustDecodeBounds = false;
			o.inDither = false;
			o.inSampleSize = scale;
			// RGB_565 stores 2 bytes per pixel, half the 4 assumed in the estimate above.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			
			in = activity.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();
			
		} catch (OutOfMemoryError e) {
			Log.e("MobilePainterActivity", "error not enough memory", e);
			bitmap = null;
		} catch (IOException e) {
			Log.e("MobilePainterActivity", "error reading image", e);
		} catch (Exception e) {
			Log.e("MobilePainterActivity", "error loading image", e);
		}

		return bitmap;
	}
}
