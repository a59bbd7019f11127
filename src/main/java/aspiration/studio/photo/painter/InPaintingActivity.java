/*
 * Lets the user mark parts of an image with brush, eraser or lasso strokes, run an inpainting pass
 * on it, and then save or share the result as a JPEG. The image arrives through an image share
 * intent, and landscape images are turned to portrait. The integer field mode drives the whole
 * screen. onClick and onBackPressed set it, and refreshMode applies it to the button colours, the
 * overlay and the canvas the strokes draw into. dispatchTouchEvent and drawStroke then read it to
 * pick a Paint. A thread started in onResume redraws the preview once a second until onPause
 * clears processing. After each inpainting run, the first save writes a new timestamped file, and
 * later saves return that same file.
 */
package aspiration.studio.photo.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aspiration.studio.bitmap.BitmapLoader;
import aspiration.studio.photo.painter.obj.InPainter;
import aspiration.studio.photo.painter.ui.AutoOrientedImageButton;
import aspiration.studio.photo.painter.ui.DrawingPanelView;
import aspiration.studio.photo.painter.ui.MediaScanClient;
import aspiration.studio.photo.painter.ui.TouchGestureListener;
import aspiration.studio.photo.painter.ui.ZoomablePreview;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Runnable part is the redraw loop in run, which onResume starts on a new Thread each time.
 */
public class InPaintingActivity extends Activity implements View.OnClickListener, Runnable {
	/**
	 * The decoded image, after any turn to portrait; InPainter is built from it and saveImage
	 * reads its size.
	 */
	public Bitmap originalBitmap;
	/**
	 * Set from inPainter.getImage() in onCreate; it is the preview image and the lock object in
	 * onDestroy.
	 */
	public Bitmap sourceBitmap; // bmp source
	/**
	 * Set again from inPainter.getResult() each time refreshMode enters mode 2001, 2004 or 2005;
	 * it is both the preview overlay and the bitmap behind maskCanvas, so strokes land in it.
	 */
	public Bitmap workingBitmap; // bmp result

	public SurfaceView surfaceView;
	public TouchGestureListener gestureListener;
	public ZoomablePreview zoomController;
	/**
	 * Volatile because onPause on the UI thread clears it while the loop in run polls it.
	 */
	public volatile boolean processing;
	/** The newest redraw thread; an older one stops at its next pass. */
	private volatile Thread processingThread;
	/**
	 * Mode 2001 goes with btnBrush and brushPaint, 2004 with btnEraser and eraserPaint, 2005 with
	 * btnLasso and a closed, filled path. Mode 2003 starts the loader thread and falls straight
	 * back to 2002, which only shows the overlay.
	 */
	public volatile int mode;
	public Toast toast;

	/**
	 * These three are copied from zoomController on each touch event other than ACTION_UP in a
	 * drawing mode; toImageCoords reads them.
	 */
	public float zoomScale;
	public float offsetX;
	public float offsetY;

	/**
	 * The last stroke point; drawStroke uses it as the curve's control point, and ACTION_UP ends
	 * the path here.
	 */
	public float touchX;
	public float touchY;
	/**
	 * Width of the brush stroke; the eraser strokes at twice this. It starts at one sixteenth of
	 * the image width, using integer division: for example, 720 / 16 = 45.
	 */
	public float brushSize;
	public int paintColor;
	private int selectedButtonColor;
	private int normalButtonColor;

	public AutoOrientedImageButton btnRun;
	public AutoOrientedImageButton btnBrush;
	public AutoOrientedImageButton btnLasso;
	public AutoOrientedImageButton btnEraser;
	AutoOrientedImageButton btnSave;

	public Path strokePath;
	public Paint brushPaint;
	public Paint lassoPaint;
	public Paint eraserPaint;
	Dialog progressDialog;

	public int userColor;
	private OrientationEventListener orientationListener;
	/**
	 * Created with no bitmap; refreshMode binds it to workingBitmap before any stroke in a drawing
	 * mode can draw.
	 */
	public Canvas maskCanvas;
	public DrawingPanelView drawingPanel;
	private int screenWidth;
	public InPainter inPainter;
	public int touchState= 0;
	List items = new ArrayList();

	protected boolean pinching =  false;
	/**
	 * Set by the first successful save after a run and reused so later saves name the same file.
	 */
	private String timestamp = null;
	/**
	 * True until a save writes its file; refreshMode sets it back to true in mode 2003, so the
	 * next save after a new run writes a fresh file.
	 */
	private boolean firstSave = true;
	/**
	 * Either 0 or 270. It is 270 when onCreate turned a landscape image by 90 degrees without a
	 * stored orientation of 90, and saveImage then turns the output back.
	 */
	private int imageRotation;
	private Uri imageUri;

	public InPaintingActivity() {
		Log.i("InPaintingActivity","Instantiated new "+this.getClass());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		AlertDialog.Builder builder;

		switch(id) {
		case 10000: //CANCEL DIALOG
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Strings.dialogMessage)
			.setCancelable(false)
			.setPositiveButton(Strings.exitDialogPositive, new InPaintingFinishListener(InPaintingActivity.this))
			.setNegativeButton(Strings.exitDialogNegative, new InPaintingDialogCancelListener(InPaintingActivity.this))
			.setNeutralButton(Strings.exitDialogNeutral, new InPaintingSaveListener(InPaintingActivity.this));
			dialog = builder.create();
			break;

		case 10001:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Strings.dialogMessage)
			.setCancelable(false)
			.setPositiveButton(Strings.saveDialogPositive, new InPaintingCancelListener(InPaintingActivity.this))
			.setNegativeButton(Strings.saveDialogNegative, new InPaintingShareListener(InPaintingActivity.this));
			dialog=builder.create();
			break;

		default:
			dialog = null;
			break;
		}

		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle icicle) {

		Log.i("InPaintingActivity","onCreate");
		super.onCreate(icicle);

		// imageUri is set only by an ACTION_SEND intent whose MIME type starts with "image/" and
		// that carries EXTRA_STREAM.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(uri!=null)
				imageUri = uri;
		}
		if (this.originalBitmap != null)
			this.originalBitmap = null;
		originalBitmap = BitmapLoader.loadScaledBitmap(this, imageUri);

		// The MediaStore orientation is read only when the query returns exactly one row;
		// otherwise it stays -1.
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor imageCursor = getContentResolver().query(imageUri, orientationColumn,null, null, null);
		int orientation = -1;
		if (imageCursor != null && imageCursor.getCount() == 1) {
		    imageCursor.moveToFirst();
		    orientation = imageCursor.getInt(0);
		}
		if (imageCursor != null)
		    imageCursor.close();
		imageRotation=0;
		// A landscape image is redrawn into a bitmap with its width and height swapped. With
		// rotate(90) and the draw at (0, -h), pixel (px, py) lands at (h - py, px): an 800x600
		// image fills a 600x800 bitmap, with its top-left pixel at the top-right corner.
		// rotate(270) with the draw at (-w, 0) maps it to (py, w - px) instead.
		if(originalBitmap.getWidth() > originalBitmap.getHeight()) {
			Bitmap temp = Bitmap.createBitmap(originalBitmap.getHeight(), originalBitmap.getWidth(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(temp);
			if(orientation==270) {
				canvas.rotate(270);
				canvas.drawBitmap(originalBitmap, -originalBitmap.getWidth(), 0, null);
			} else {
				canvas.rotate(90);
				canvas.drawBitmap(originalBitmap, 0, -originalBitmap.getHeight(), null);
				// A stored orientation of 90 keeps imageRotation at 0. Any other value, including
				// -1, gives 270 so that saveImage turns the picture back.
				if(orientation != 90)
					imageRotation = 270;
			}
			originalBitmap.recycle();
			originalBitmap=null;
			originalBitmap=temp;
		}

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(Layouts.inpainting);
		//screen dimension
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// screenWidth sizes the drawing panel below; on a 720-pixel-wide screen setSize gets 240
		// and 720.
		screenWidth = metrics.widthPixels;
		
		//basic initialization
		brushSize = originalBitmap.getWidth()/16;
		paintColor = Color.RED;

		selectedButtonColor = this.getResources().getColor(ColorIds.selectedButton);
		normalButtonColor = this.getResources().getColor(ColorIds.normalButton);
		userColor = getSharedPreferences("styles", Context.MODE_PRIVATE).getInt("usercolor", Color.RED);
		

		//inpaint stuffs
		inPainter = new InPainter(originalBitmap);
		sourceBitmap = inPainter.getImage();
		workingBitmap = inPainter.getResult();
		mode = 2002;

		//touch event engine applied to the surface view
		surfaceView = ((SurfaceView)findViewById(Ids.surfaceView));
		// The listener is given this activity, and surface touches go through
		// InPaintingTouchListener with the gesture detector.
		gestureListener = new TouchGestureListener();
		GestureDetector gestureDetector = new GestureDetector(this.gestureListener);
		gestureListener.setActivity(this);
		surfaceView.setOnTouchListener(new InPaintingTouchListener(this, gestureDetector));

		btnRun = (AutoOrientedImageButton)findViewById(Ids.runButton);
		btnRun.setOnClickListener(this);
		btnEraser = (AutoOrientedImageButton)findViewById(Ids.eraserButton);
		btnEraser.setOnClickListener(this);
		btnLasso = (AutoOrientedImageButton)findViewById(Ids.lassoButton);
		btnLasso.setOnClickListener(this);
		btnBrush = (AutoOrientedImageButton)findViewById(Ids.brushButton);
		btnBrush.setOnClickListener(this);
		btnSave = (AutoOrientedImageButton) findViewById(Ids.saveButton);
		btnSave.setOnClickListener(this);


		orientationListener = new InPaintingOrientationListener(this, this);
		// finish() only schedules the close, so the rest of onCreate still runs.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			finish();
		}

		this.drawingPanel = (DrawingPanelView)findViewById(Ids.drawingPanel);
		// The panel starts hidden; drawStroke shows it on the first point of a stroke and
		// ACTION_UP hides it.
		this.drawingPanel.reset();
		this.drawingPanel.setVisibility(View.GONE);
		this.drawingPanel.invalidate();
		this.drawingPanel.setSize(screenWidth/3,screenWidth);

		processing = false;
		touchState = 0;
		strokePath = new Path(); 
		brushPaint = new Paint();
		brushPaint.setStrokeJoin(Paint.Join.ROUND);
		brushPaint.setStrokeCap(Paint.Cap.ROUND);
		brushPaint.setColor(paintColor);
		brushPaint.setStyle(Paint.Style.STROKE);

		eraserPaint = new Paint();
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		// CLEAR sets the pixels under the eraser to transparent in workingBitmap, which removes
		// mask marks from the overlay.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint.setStyle(Paint.Style.STROKE);

		maskCanvas = new Canvas();

		// lassoPaint is only used on ACTION_UP to fill the closed lasso path; the outline drawn
		// while dragging uses brushPaint.
		lassoPaint = new Paint();
		lassoPaint.setColor(paintColor);
		lassoPaint.setStyle(Paint.Style.FILL);
		lassoPaint.setStrokeJoin(Paint.Join.ROUND);
		lassoPaint.setStrokeCap(Paint.Cap.ROUND);

		// The preview shows sourceBitmap with no overlay until refreshMode sets one.
		zoomController = new ZoomablePreview(this.surfaceView);
		zoomController.setImage(sourceBitmap);
		zoomController.setOverlay(null);
		zoomController.redraw();
		
		AdView adView = (AdView) findViewById(Ids.adView);
		// Ads load only when isRatingPeriod returns false; otherwise the ad view is hidden.
		if(!this.isRatingPeriod()) {
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}else {
			adView.setVisibility(View.GONE);
			adView.invalidate();
		}
	}

	public final void refreshMode() {
		// All three tool buttons go back to the normal colour first, so only the button for the
		// current mode ends up highlighted.
		this.btnBrush.setBackgroundColor(this.normalButtonColor);
		this.btnLasso.setBackgroundColor(this.normalButtonColor);
		this.btnEraser.setBackgroundColor(this.normalButtonColor);

		switch(this.mode) {
		// Modes 2001, 2004 and 2005 all bind workingBitmap to the overlay, the mask canvas and the
		// drawing panel, then reset the panel; only the highlighted button differs.
		case 2001:
			this.btnBrush.setBackgroundColor(this.selectedButtonColor);
			this.workingBitmap = this.inPainter.getResult();
			this.zoomController.setOverlay(this.workingBitmap);
			this.maskCanvas.setBitmap(this.workingBitmap);
			this.drawingPanel.setBitmaps(sourceBitmap, inPainter.getResult());
			this.drawingPanel.reset();
			break;
		case 2002:
			this.zoomController.setOverlay(this.workingBitmap);
			break;
		case 2003:
			// The progress dialog cannot be cancelled by the user. Mode returns to 2002 right
			// after the loader thread starts, without waiting for it to finish.
			progressDialog = new Dialog(this, StyleIds.dialogTheme);
			progressDialog.setContentView(Layouts.progressDialog);

			TextView myMsg = (TextView) progressDialog.findViewById(Ids.progressMessage);
			myMsg.setText(Strings.processingMessage);

			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			new InPaintingLoaderThread(this).start();

			firstSave  = true;
			this.mode = 2002;
			break;
		case 2004:
			this.btnEraser.setBackgroundColor(this.selectedButtonColor);
			this.workingBitmap = this.inPainter.getResult();
			this.zoomController.setOverlay(this.workingBitmap);
			this.maskCanvas.setBitmap(this.workingBitmap);
			this.drawingPanel.setBitmaps(sourceBitmap, inPainter.getResult());
			this.drawingPanel.reset();
			break;
		case 2005:
			this.btnLasso.setBackgroundColor(this.selectedButtonColor);
			this.workingBitmap = this.inPainter.getResult();
			this.zoomController.setOverlay(this.workingBitmap);
			this.maskCanvas.setBitmap(this.workingBitmap);
			this.drawingPanel.setBitmaps(sourceBitmap, inPainter.getResult());
			this.drawingPanel.reset();
			break;
		}
		// Runs for every mode, including values that match no case.
		this.zoomController.redraw();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the current mode to the buttons and overlay after the activity returns.
		this.refreshMode();

		this.processing = true;
		// Assigning the new thread makes any older loop still running leave at its next check.
		processingThread = new Thread(this);
		processingThread.start();
	}
	
	public void run() {
		Log.i("InPaintingActivity","Starting inpainting processing thread");
		// This loop redraws once a second while in view mode. It ends when onPause clears
		// processing, which is volatile so this thread sees the change, or when onResume has
		// started a fresh thread in its place.
		while(this.processing && processingThread == Thread.currentThread()) {
			try {
				// wait needs this object's monitor. drawStroke also waits on the same monitor, and
				// a notify on it would cut the one-second pause short. An interrupt is only
				// logged, and the loop carries on.
				synchronized (this) {
					wait(1000);
					if(this.mode == 2002)
						this.zoomController.redraw();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// In drawing modes, ACTION_UP commits the stroke when the panel is showing. Any other
		// action snapshots the zoom state before the event reaches the views, so toImageCoords
		// works with current values.
		if(this.mode == 2005 || this.mode == 2001 || this.mode == 2004) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if(drawingPanel.getVisibility()==View.VISIBLE) {
					// On release, the brush draws the path with brushPaint, the eraser with
					// eraserPaint, and the lasso closes the path and fills it. The reset then lets
					// the next stroke start from an empty path.
					strokePath.lineTo(touchX, touchY);
					if(this.mode == 2001)
						maskCanvas.drawPath(strokePath, brushPaint);
					if(this.mode == 2004)
						maskCanvas.drawPath(strokePath, eraserPaint);
					else if(this.mode == 2005) {
						strokePath.close();
						maskCanvas.drawPath(strokePath, lassoPaint);
					}
					strokePath.reset();
					zoomController.redraw();
				}
				drawingPanel.setVisibility(View.GONE);
				drawingPanel.invalidate();
				break;
			default:
				zoomScale = zoomController.getScale();
				offsetX = zoomController.getOffsetX();
				offsetY = zoomController.getOffsetY();
			}
		}
		// Events are still passed on in every mode, so the touch listeners get them too.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Maps a screen point to image coordinates by subtracting half the offset and dividing by the
	 * scale. For example, x = 300, offsetX = 100 and zoomScale = 2 give (300 - 50) / 2 = 125.
	 */
	public final float[] toImageCoords(float x, float y) {
		float coords[] = new float[2];
		coords[0] = (x - offsetX/2 ) / zoomScale;
		coords[1] = (y - offsetY/2 ) / zoomScale;
		return coords;	
	}

	@Override
	protected void onPause() {
		// The redraw loop notices this within about one second and ends.
		this.processing = false;
		super.onPause();
	}



	@Override
	protected void onDestroy() {
		// The InPainter's bitmaps are released while holding the sourceBitmap lock. The
		// orientation listener and any toast are then stopped.
		synchronized (this.sourceBitmap) {
			this.inPainter.releaseBitmaps();
		}
		orientationListener.disable();
		if(this.toast!=null) {
			this.toast.cancel();
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// The overlay is removed first. From mode 2001, back only returns to 2002. From 2004 or
		// 2005, it also opens dialog 10000. In 2002 it opens the dialog alone, and in 2003 it does
		// nothing.
		zoomController.setOverlay(null);
		if(mode == 2001) {
			mode = 2002;
			refreshMode();
		} else if(mode == 2005) {
			mode = 2002;
			refreshMode();
			showDialog(10000);
		} else if(mode == 2004) {
			mode = 2002;
			refreshMode();
			showDialog(10000);
		} else if(mode != 2003)
			showDialog(10000);
	}

	public void onClick(View v) {
		// Counters in the "hinter" preferences go from 0 to 1 on the first click of brush, lasso
		// or run, and that button's highlight is cleared. The editor is committed only when mode
		// is not 2003.
		SharedPreferences hinter = this.getSharedPreferences("hinter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = hinter.edit();
		int brushHint = hinter.getInt("brush_count", 0);
		int lassoHint = hinter.getInt("lasso_count", 0);
		int runHint = hinter.getInt("run_count", 0);
		// Clearing the path keeps a half-drawn stroke from carrying into the next tool.
		strokePath.reset();

		if(mode != 2003) {
			// Save switches to mode 2002 and opens dialog 10001 only when sourceBitmap exists.
			if(v.getId() == Ids.saveButton) {
				if(this.sourceBitmap==null) {
				} else {
					mode = 2002;
					refreshMode();
					showDialog(10001);
				}
			} else if (v.getId() == Ids.brushButton) {
				if(brushHint<=0) {
					editor.putInt("brush_count", (brushHint+1));
					if(btnBrush.isHighlighted())
						btnBrush.setHighlighted(false);
				}
				// Brush and eraser each toggle between their own mode and 2002.
				if(mode==2001)
					mode = 2002;
				else
					mode = 2001;
				refreshMode();
			} else if (v.getId() == Ids.eraserButton) {
				if(mode==2004)
					mode = 2002;
				else
					mode = 2004;
				refreshMode();
			} else if(v.getId() == Ids.lassoButton) {
				if(lassoHint<=0) {
					editor.putInt("lasso_count", (lassoHint+1));
					if(btnLasso.isHighlighted())
						btnLasso.setHighlighted(false);
				}
				SharedPreferences facebookFlag = getSharedPreferences("facebook", Context.MODE_PRIVATE);
				// When the "liked" flag in the "facebook" preferences is 0 and isRatingPeriod is
				// false, the lasso stays off: mode becomes 2002 and a dialog built in code is
				// shown instead.
				if(facebookFlag.getInt("liked", 0)==0 && !this.isRatingPeriod()) {
					mode = 2002;
					final Dialog dialog = new Dialog(this);
					dialog.setTitle(Strings.likeDialogTitle);
					dialog.setCanceledOnTouchOutside(true);

					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView tv = new TextView(this);
					tv.setText(Strings.likeDialogMessage);
					tv.setTextSize(18);
					tv.setWidth(480);
					tv.setPadding(4, 0, 4, 10);
					layout.addView(tv);

					Button btnLike = new Button(this);
					btnLike.setText(Strings.likeButtonLabel);
					btnLike.setOnClickListener(new LikeOnClickListener(this, dialog));
					layout.addView(btnLike);

					Button btnCancel = new Button(this);
					btnCancel.setText(Strings.dismissButtonLabel);
					btnCancel.setOnClickListener(new DismissOnClickListener(dialog));
					layout.addView(btnCancel);
					dialog.setContentView(layout);
					dialog.show();
				}else if(mode==2005)
					mode = 2002;
				else
					mode = 2005;
				refreshMode();
			} else if(v.getId() == Ids.runButton) {
				if(runHint<=0) {
					editor.putInt("run_count", (runHint+1));
					if(btnRun.isHighlighted())
						btnRun.setHighlighted(false);
				}
				// Mode 2003 makes refreshMode start the processing thread.
				mode = 2003;
				refreshMode();
			}
			editor.commit();
		}
	}

	/** bitmap process starts*/
	public final File saveImage() {

		File file = null;
		Bitmap bmp = this.inPainter.getImage();

		File sdCard = Environment.getExternalStorageDirectory();
	    File dir = new File(sdCard.getAbsolutePath() + "/PhotoPainter/");
		if(bmp!=null) {
			if(!dir.exists())
				dir.mkdir();

			if(firstSave) {
				Date date = new Date();
				// The name comes from the yyyyMMddHHmmss pattern, so two first saves within the
				// same second would get the same name.
				timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
				file = new File(Environment.getExternalStorageDirectory() + "/PhotoPainter/", "PhotoPainter_" + timestamp +".jpg");
				
				file.setLastModified(date.getTime());
				
				try {
					FileOutputStream out = new FileOutputStream(file);
					if(imageRotation==0)
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					else if(imageRotation==270) {
						// The new bitmap takes originalBitmap's height and width, swapping the
						// portrait dimensions back. rotate(270) with the draw at (-w, 0) undoes
						// the 90-degree turn made in onCreate.
						Bitmap tmp = Bitmap.createBitmap(originalBitmap.getHeight(), originalBitmap.getWidth(), Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(tmp);
						canvas.rotate(270);
						canvas.drawBitmap(bmp, -bmp.getWidth(), 0, null);
						tmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						tmp.recycle();
					}
					out.close();
					
					ContentValues v = new ContentValues();
					v.put(MediaStore.Images.ImageColumns.TITLE, "PhotoPainter_" + timestamp);
					v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "PhotoPainter_" + timestamp);
					v.put(MediaStore.Images.ImageColumns.DESCRIPTION, "PhotoPainter_" + timestamp);
					// DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
					v.put(MediaStore.Images.ImageColumns.DATE_ADDED, date.getTime() / 1000);
					v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date.getTime());
					v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, date.getTime() / 1000);
					v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
					v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					File parent = file.getParentFile();
					String path = parent.toString().toLowerCase();
					String name = parent.getName().toLowerCase();
					// The bucket id is the hashCode of the lower-cased parent folder path, and the
					// bucket name is that folder's lower-cased name.
					v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
					v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
					v.put(MediaStore.Images.ImageColumns.SIZE, file.length());
					this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
					
					new MediaScanClient(this, file);
					
				} catch (IOException e) {
					// Nothing was saved: no message, nothing to share, and the next save tries again.
					e.printStackTrace();
					return null;
				}
				// Reached only after the file and its MediaStore row were written.
				this.firstSave = false;
			} else {
				file = new File(Environment.getExternalStorageDirectory() + "/PhotoPainter/", "PhotoPainter_" + timestamp +".jpg");
			}
			String msg = this.getString(Strings.savedMessage);
			// An existing toast is reused so that repeated saves replace its text instead of
			// stacking new toasts.
			if(toast!=null) {
				toast.setText(msg);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			} else {
				toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
			RatePrompt.showRatePrompt(this);
			refreshMode();
		}
		return file;
	}

	public final void shareImage() {
		File shareFile = saveImage();
		if(shareFile!=null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFile.getAbsolutePath()));
			if(!this.isRatingPeriod())
				shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(Strings.shareText) + this.getString(Strings.appName));
			startActivity(Intent.createChooser(shareIntent, getString(Strings.shareChooserTitle)));
		}
	}
	
	/** Puts the photo back as it was loaded. */
	protected final void restorePhoto() {
		this.inPainter.restoreSource();
	}
	
	/**
	 * Stores the first-launch time in the "apprater" preferences the first time it is called, so
	 * later calls keep getting the same value. Returns true when that time falls strictly inside
	 * one of four fixed millisecond ranges, or when the appName and altAppName strings are equal
	 * ignoring case.
	 */
	private boolean isRatingPeriod() {
		Context context =  this.getApplicationContext();
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		Long launchTime = prefs.getLong("date_firstlaunch", 0);
		if(launchTime==0) {
			SharedPreferences.Editor editor = prefs.edit();
	        launchTime = System.currentTimeMillis();
	        editor.putLong("date_firstlaunch", launchTime);
	        editor.commit();
		}
		String app_title=getString(Strings.appName);
		
		// a first launch inside one of these ranges switches to the alternate title
		if((launchTime>1380672044000L && launchTime<1381795244000L))
			app_title = getString(Strings.altAppName);
		
		if((launchTime>1383264000000L && launchTime<1383523200000L))
			app_title = getString(Strings.altAppName);
		
		if((launchTime>1393238405000L && launchTime<1393848000000L))
			app_title = getString(Strings.altAppName);
		
		if((launchTime>1412090832000L && launchTime<1412985600000L))
			app_title = getString(Strings.altAppName);

		return app_title.equalsIgnoreCase(getString(Strings.altAppName));
	}

	/**
	 * Extends or starts a stroke in workingBitmap through maskCanvas. A pathSize of 0 starts a new
	 * path with a dot. A larger value adds a quadratic curve from the last point to the midpoint,
	 * using the last point as control: last (10,10) and new (20,30) end the curve at (15,20). The
	 * whole path so far is redrawn on each call.
	 */
	public final void drawStroke(int pathSize, float x, float y, float screenX, float screenY) {
		if(pathSize>0) {
			// The Paint style is set on every call, because the start dot and the curve share the
			// same Paint. The brush strokes at brushSize, the eraser at twice that, and the lasso
			// outline at width 2.
			strokePath.quadTo(touchX, touchY, (touchX+x)/2, (touchY+y)/2);
			if(this.mode == 2001) {
				brushPaint.setStyle(Paint.Style.STROKE);
				brushPaint.setStrokeWidth(brushSize);
				maskCanvas.drawPath(strokePath, brushPaint);
			}if(this.mode == 2004) {
				eraserPaint.setStyle(Paint.Style.STROKE);
				eraserPaint.setStrokeWidth(brushSize*2);
				maskCanvas.drawPath(strokePath, eraserPaint);
			} else if(this.mode == 2005) {
				brushPaint.setStyle(Paint.Style.STROKE);
				brushPaint.setStrokeWidth(2);
				maskCanvas.drawPath(strokePath, brushPaint);
			}
			touchX = x;
			touchY = y;
		} else {
			strokePath.moveTo(x, y);
			if(this.mode == 2001) {
				// The dot radii match half the stroke widths: brushSize / 2 for the brush,
				// brushSize for the eraser, and 1 for the lasso.
				brushPaint.setStyle(Paint.Style.FILL);
				maskCanvas.drawCircle(x, y, brushSize/2, brushPaint);
			}if(this.mode == 2004) {
				eraserPaint.setStyle(Paint.Style.FILL);
				maskCanvas.drawCircle(x, y, brushSize, eraserPaint);
			} else if(this.mode == 2005) {
				brushPaint.setStyle(Paint.Style.FILL);
				maskCanvas.drawCircle(x, y, 1f, brushPaint);
			}
			touchX = x;
			touchY = y;
			drawingPanel.setVisibility(View.VISIBLE);
		}
		zoomController.redraw();
		drawingPanel.updateTouch((int)(x), (int)(y), screenX, screenY);
		
		// The calling thread pauses about 25 ms after each point; wait releases the monitor, so
		// the redraw loop in run can take it meanwhile.
		synchronized (this) {
			try {
				wait(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
