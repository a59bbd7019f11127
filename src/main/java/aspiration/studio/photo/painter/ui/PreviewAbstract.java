package aspiration.studio.photo.painter.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Simple real-time image preview 
 *
 * Provides the base functionality of drawing bitmaps onto canvas */
abstract class PreviewAbstract implements SurfaceHolder.Callback, Runnable {
   private final String TAG = "PreviewAbstract";

   private volatile boolean running;
   private Thread drawThread;
  
   protected Bitmap image;
   private SurfaceHolder holder;
   
   // Cached overlays matching image rect
   private Rect imageRect;
   private Bitmap overlay;
   private Rect overlayRect;
   private Bitmap darkenLayer;
   private Rect darkenRect;
   protected Bitmap ghost;
   
   // Current panned location - # of pixels from center
   // of view. Positive => right / down
   protected int panY;
   protected int panX;
   
   // Offset between centered image and scaled/panned image
   protected int offsetY;
   protected int offsetX;
   
   // Anti-alias / filtering / dither paint for bitmap
   private Paint imagePaint;
   private Paint ghostPaint;
   private Paint darkenPaint;

   // Full view width + height
   protected int viewWidth;
   protected int viewHeight;
   
   public PreviewAbstract(SurfaceView surface) {
      holder = surface.getHolder();
      holder.addCallback(this);
      
      viewWidth = 0;
      viewHeight = 0;
      
      Log.i(TAG, "Instantiated new " + getClass());
      
      // Translucent paint for the ghost bitmap
      ghostPaint = new Paint();
      // Alpha 80 of 255 draws the ghost at roughly a third of its opacity over the image.
      ghostPaint.setAlpha(80);

      imagePaint = new Paint();
      imagePaint.setAntiAlias(true);
      imagePaint.setDither(true);
      imagePaint.setFilterBitmap(true);
      
      darkenPaint = new Paint();
      darkenPaint.setAntiAlias(true);
      darkenPaint.setDither(true);
      darkenPaint.setFilterBitmap(true);
      darkenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
      
      ghost = null;
   }
   
   public void setOverlay(Bitmap bmp) {
      synchronized (this) {
         overlay = bmp;
         if (overlay != null) {
            overlayRect = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
         }
         // Every setter ends with notify() so the image thread redraws with the new bitmap.
         notify();
      }
   }
   
   public void setDarkenLayer(Bitmap bmp) {
      synchronized (this) {
         darkenLayer = bmp;
         if (darkenLayer != null) {
            darkenRect = new Rect(0, 0, darkenLayer.getWidth(), darkenLayer.getHeight());
         }
         notify();
      }
   }
   
   /** Get the current Y-offset, which represents the number of pixels the
    * image has been translated above/below center. Negative means above,
    * positive means below.
    * 
    * This is used primarily to determine an (x,y) picker point on the canvas
    * to look up the appropriate pixel in the bitmap when zoomed
    * 
    * @return number of pixels the image has been zoomed above/below its
    * centered location */
   public int getOffsetY() {
      return offsetY;
   }
   
   /** Get the current X-offset, which represents the number of pixels the
    * image has been translated left/right of center. Negative means to the right,
    * positive means to the left.
    * 
    * This is used primarily to determine an (x,y) picker point on the canvas
    * to look up the appopriate pixel in the bitmap when zoomed
    * 
    * @return number of pixels the image has been zoomed left/right of
    * its centered location */
   public int getOffsetX() {
      return offsetX;
   }
   
   /** Load a bitmap for preview and store it in private class members
    * for redrawing
    * 
    * @param bmp: Bitmap 
    * 
    * @throws: NullPointerException if bmp is null */
   public void setImage(Bitmap bmp) {
      synchronized(this) {
         image = bmp;
         // Caches the full-bitmap source rect; a null bmp throws here after image has already been
         // set to null.
         imageRect = new Rect(0,0,image.getWidth(),image.getHeight());
         notify();
      }
   }
   
   /** Return the current width of the view in number of pixels
    * 
    * @return pixel width of the view */
   public int getViewWidth() {
      return viewWidth;
   }
   
   /** Return the current height of the view in number of pixels
    * 
    * @return pixel heigt of the view */
   public int getViewHeight() {
      return viewHeight;
   }
   
   /** Wake up the image thread forcing a redraw pass */
   public void redraw() {
      synchronized (this) {
         notify();
      }
   }
   
   // Set the ghost bitmap for ghost-blending
   public void setGhost(Bitmap bmp) {
      synchronized (this) {
         ghost = bmp;
         notify();
      }
   }
   
   /** Compute the destination rect for source image
    * 
    * @param src_bmp: Bitmap - used to retrieve source image dimensions
    * 
    * @return Rect: destination image rect, or NULL if failure */
   protected abstract Rect computeDestRect(Bitmap src_bmp);

   
   // Callback for changes to surface (size or orientation)
   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      Log.i(TAG, "surfaceChanged");
      viewWidth = w;
      viewHeight = h;
      // A new surface size resets panning to the centred position.
      panX = panY = 0;
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      Log.i(TAG, "surfaceCreated");
      // Each created surface starts its own drawing thread; the one before it has ended in
      // surfaceDestroyed.
      running = true;
      drawThread = new Thread(this);
      drawThread.start();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      Log.i(TAG, "surfaceDestroyed");
      // Cleared under the lock before the notify, so the thread either wakes and then sees it, or
      // sees it before it would wait; the surface is left once the thread has ended.
      synchronized (this) {
         running = false;
         notify();
      }
      try {
         drawThread.join();
      } catch (InterruptedException ie) {
         ie.printStackTrace();
      }
   }

   // Image thread - simply draws whatever image is in private
   // image member
   @Override
   public void run() {
      // The loop re-checks running after each wake-up, and under the lock before each wait.
      while (running) {
         synchronized (this) {
            try {
               // Until surfaceChanged reports a size, the loop spins holding the monitor without
               // waiting.
               if (running && viewWidth > 0 && viewHeight > 0) {
                  // Only one pass is drawn per wake-up; a notify() sent while this thread is
                  // drawing, rather than waiting, is not queued, so that change shows at the next
                  // wake-up.
                  wait(); // Woken up by notify() whenever a redraw is needed
                  Canvas c = holder.lockCanvas();
                  if (c != null) {
                     if (image != null) {
                        Rect rDest = computeDestRect(image);
                        if (rDest != null) {
                           // The background is cleared to a near-black opaque colour before each
                           // pass, because the destination rect may not cover the whole view.
                           c.drawARGB(255, 8, 8, 8);
                           // Draw original image
                           c.drawBitmap(image, imageRect, rDest, imagePaint);
                           
                           // Draw ghost if available
                           if (ghost != null) {
                              // The ghost uses imageRect as its source, so it is expected to have
                              // the same dimensions as the image.
                              c.drawBitmap(ghost, imageRect, rDest, ghostPaint);
                           }
                           
                           // Draw darken layer if available
                           if (darkenLayer != null) {
                              // DARKEN keeps the darker of layer and image per channel, so this
                              // layer can only darken what is under it.
                              c.drawBitmap(darkenLayer, darkenRect, rDest, darkenPaint);
                           }
                       
                           // Draw overlay if available
                           if (overlay != null) {
                              c.drawBitmap(overlay, overlayRect, rDest, imagePaint);
                           }
                        }
                     }
                     // Posting happens even when nothing was drawn, so a missing image or a null
                     // rect still hands the canvas back to the holder.
                     holder.unlockCanvasAndPost(c);
                  }
               }
            } catch (InterruptedException ie) {
               ie.printStackTrace();
            }
         }
      }
   }

}
