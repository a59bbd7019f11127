package aspiration.studio.photo.painter.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Image preview upgraded to support panning and zooming of the bitmap
 * being previewed. Fit-to-Screen functionality centers the image horizontally
 * and vertically */
public final class ZoomablePreview extends PreviewAbstract
{
   /** Return current ZOOM scale which defaults to the scale to "Fit to Screen".
    * 
    * @return scale relative to original image size */
   public final float getScale()
   {
      return this.scale;
   }
   
   // Current multiplier for base of desired width/height
   private float scale;
   
   // Base scale for determining zoom
   private float baseScale;
   
   // Image width + height at the current scale
   private int scaledHeight;
   private int scaledWidth;
   
   // Pan position saved after the last completed pan or gesture
   private int savedPanX;
   private int savedPanY;

   public ZoomablePreview(SurfaceView surface)
   {
      super(surface);
      
      // Initialize to unzoomed
      image = null;
   }
   
   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
   {
      super.surfaceChanged(holder, format, w, h);
      
      // Initialize new base scale
      if (image != null)
      {
         // The fit-to-screen scale is the smaller ratio, so the whole image fits with bars on one
         // axis.
         scale = Math.min(((float)super.getViewWidth()/image.getWidth()),
                         ((float)super.getViewHeight()/image.getHeight()));
   
         // baseScale is only set here, so zoom limits change only when the surface changes size.
         baseScale = scale;
         scaledHeight = (int)(image.getHeight() * scale);
         scaledWidth = (int)(image.getWidth() * scale);
      }
   }
   
   @Override
   protected final Rect computeDestRect(Bitmap bmp)
   {
      Rect rDest = null;
      
      // Only draw if we have positive scaled dimensions and the bitmap
      // isn't recycled
      if (scaledWidth > 0 && scaledHeight > 0 && bmp.isRecycled() == false)
      {
         // Compute destination rect based on scaling
         offsetY = super.getViewHeight() - scaledHeight + panY;
         offsetX = super.getViewWidth() - scaledWidth + panX;
         rDest = new Rect(offsetX/2, offsetY/2, scaledWidth+offsetX/2, scaledHeight+offsetY/2);
      }
      
      return rDest;
   }

   /** Fit the image into the full view ("Fit to Screen")
    *
    * The image is centered horizontally + vertically given it will not fill the
    * void on the view altogether */
   public final void fitToView()
   {
      if (image != null)
      {
         // Compute proper scales again...
         scale = Math.min(((float)super.getViewWidth()/image.getWidth()),
                         ((float)super.getViewHeight()/image.getHeight()));
         
         scaledHeight = (int)(image.getHeight() * scale);
         scaledWidth = (int)(image.getWidth() * scale);
      
         // Re-center image, and start the next zoom from the centre too
         panY = panX = savedPanX = savedPanY = 0;
         
         super.redraw();
      }
   }
   
   /** Zoom in to twice the fit-to-screen scale and pan over a location
    *
    * The given (x,y) location is assumed to be noninverted meaning (0,0) is
    * top left of the view, not center
    *
    * @param x: X of focus point
    * @param y: Y of focus point */
   public final void panTo(float x, float y)
   {
 	   // Converts the touch point from view coordinates to coordinates in the current image.
 	   float tempY = y - (super.getViewHeight() - scaledHeight)/2;
 	   float tempX = x - (super.getViewWidth() - scaledWidth)/2;
      
      // Zoom to twice the base scale
      tempX *= 2.0f;
      tempY *= 2.0f;
      scale = 2.0f * baseScale;
      
      if (image != null)
      {
         scaledHeight = (int)(image.getHeight() * scale);
         scaledWidth = (int)(image.getWidth() * scale);
         
         // The result is doubled because computeDestRect halves pan before applying it.
         panX = (int)(scaledWidth/2 - tempX) * 2;
         panY = (int)(scaledHeight/2 - tempY) * 2;
         
         // Pans are clamped to the scaled overflow, plus a margin of a twentieth of the view
         // width; the width is used as the margin on both axes. An axis the image fits stays
         // centred, as in zoomTo.
         if (panY < -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20)
         {
            panY = -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20;
         }
         
         if (panY > scaledHeight-super.getViewHeight() + super.getViewWidth()/20)
         {
            panY = scaledHeight-super.getViewHeight() + super.getViewWidth()/20;
         }
         
         if (scaledHeight <= super.getViewHeight())
         {
            panY = 0;
         }
         
         if (panX < -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20)
         {
            panX = -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20;
         }
         
         if (panX > scaledWidth-super.getViewWidth() + super.getViewWidth()/20)
         {
            panX = scaledWidth-super.getViewWidth() + super.getViewWidth()/20;
         }
         
         if (scaledWidth <= super.getViewWidth())
         {
            panX = 0;
         }
         
         // Saved so a later zoomTo rescales from this position.
         savedPanX = panX;
         savedPanY = panY;
         
         super.redraw();
      }
   }
   
   /** Zoom image by the given amount, kept between the "fit to screen" scale
    * and twice that scale
    *
    * @param orig_scale: current zoom scale
    * @param zoom_amt: amount of increase (e.g. 2.0f => scale*=2)
    * @param mode: 0 for real time zoom, 1 for result of user gesture
    *
    * @see: getScale() for current scale */
   public final void zoomTo(float orig_scale, float zoom_amt, int mode)
   {
      // Prevent the user from zooming in any further than 2.0f the base scale (base => the defined scale to "fit to screen")
      if (orig_scale*zoom_amt > 2.0f*baseScale)
      {
         scale = 2.0f * baseScale;
         // zoom_amt is recomputed to match the clamped scale so the saved pan is rescaled by the
         // ratio actually applied.
         zoom_amt = 2.0f * baseScale / orig_scale;
      }
      // Prevent the user from zooming out any further than the base scale
      else if (orig_scale*zoom_amt < baseScale)
      {
         scale = baseScale;
         zoom_amt = baseScale / orig_scale;
      }
      // otherwise just set the new scale without checks
      else
      {
         scale = orig_scale*zoom_amt;
      }
      
      // If the ending zoom is < 10% from zooming out to "fit to screen", reset to absolute fit-to-screen
      // No matter where we panned or how much we zoomed to what percentage, set the scale precisely back to "Fit to Screen" PX-Perfect
      if (mode == 1)
      {
         // A finished gesture ending within 10% above the fit scale snaps exactly back to it.
         if (this.scale < this.baseScale*1.1)
         {
            scale = baseScale;
            zoom_amt = baseScale / orig_scale;
         }
      }
      
      if (image != null)
      {
         // Compute scaled height + width given new scale
         scaledHeight = (int)(image.getHeight() * scale);
         scaledWidth = (int)(image.getWidth() * scale);
         
         // zoom_amt is relative to last drawn image which is currently on screen
         // if "Fit to Screen" base scale, pan_x and pan_y will be 0
         // 
         // so, our new scrolling position is supplied by the last scrolling position

         // rescale the x and y of pans to compensate for the zoom
         panX = (int)(savedPanX * zoom_amt);
         panY = (int)(savedPanY * zoom_amt);
         
         // if either scaled dimension < visible dimension, nowhere to pan
         // so just center image at 0,0
         if (panY < -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20)
         {
            panY = -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20;
         }
         
         if (panY > scaledHeight-super.getViewHeight() + super.getViewWidth()/20)
         {
            panY = scaledHeight-super.getViewHeight() + super.getViewWidth()/20;
         }
         
         // When the image fits an axis, pan on it is forced to 0 after clamping, so it stays
         // centred.
         if (scaledHeight <= super.getViewHeight())
         {
            panY = 0;
         }

         if (panX < -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20)
         {
            panX = -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20;
         }
         
         if (panX > scaledWidth-super.getViewWidth() + super.getViewWidth()/20)
         {
            panX = scaledWidth-super.getViewWidth() + super.getViewWidth()/20;
         }
         
         if (scaledWidth <= super.getViewWidth())
         {
            panX = 0;
         }
       
         // Only a finished gesture saves its pan; live steps keep rescaling from the gesture's
         // starting pan.
         if (mode == 1)
         {
            // The user has finished a pinch gesture: save the current scroll values
            savedPanX = panX;
            savedPanY = panY;
         }
         
         super.redraw();
      }
   }
   
   /** Pan image by the given (x,y) pixel inputs
    *
    * Does bounds-checking on current scaled image dimensions to prevent
    * the user from panning outside the image bounds. This will accurately
    * adjust the pan amount on zoomed images so the user doesn't need to
    * have a precarious pan amount to go a little bit further or less
    *
    * @param x: number of pixels to pan
    * @param y: number of pixels to pan */
   public final void panBy(int x, int y)
   {
      // Unlike zoomTo, this method does not call redraw(), so the caller has to.
      panX += x;
      panY += y;
      
      if (panY < -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20)
      {
         panY = -(scaledHeight-super.getViewHeight()) - super.getViewWidth()/20;
      }
      
      if (panY > scaledHeight-super.getViewHeight() + super.getViewWidth()/20)
      {
         panY = scaledHeight-super.getViewHeight() + super.getViewWidth()/20;
      }
      
      if (scaledHeight <= super.getViewHeight())
      {
         panY = 0;
      }

      if (panX < -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20)
      {
         panX = -(scaledWidth-super.getViewWidth()) - super.getViewWidth()/20;
      }
      
      if (panX > scaledWidth-super.getViewWidth() + super.getViewWidth()/20)
      {
         panX = scaledWidth-super.getViewWidth() + super.getViewWidth()/20;
      }
      
      if (scaledWidth <= super.getViewWidth())
      {
         panX = 0;
      }
      
      savedPanX = panX;
      savedPanY = panY;
   }
   
   /** Return whether or not the preview is currently zoomed
    *
    * @return true if zoomed, false if at original scale */
   public final boolean isZoomed()
   {
      // Exact float compare; fitToView and zoomTo set scale back to baseScale exactly.
      return (scale != baseScale);
   }
   
   /** Return current zoom ratio
    *
    * @return ratio that equals 1 => no zoom
    *        1.5f => 150% */
   public final float getZoomRatio()
   {
      return scale/baseScale;
   }
}
