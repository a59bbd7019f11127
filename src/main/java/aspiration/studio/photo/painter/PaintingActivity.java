/*
 * Runs the photo painting screen. It takes an image sent with an ACTION_SEND intent and turns a
 * landscape picture upright. It then hands the picture to a BrushPainter, whose color layer the
 * ZoomablePreview shows on the SurfaceView. The volatile mode field drives the screen: clicks,
 * grid picks, seek bars and back presses set it and call refreshUi, which shows the grids, seek
 * bars, hints and dialogs for that mode. A worker thread started in onResume steps the painter
 * while mode is 2003 and otherwise redraws the preview about once a second; it and the UI thread
 * lock on paintBitmap. drawStroke paints touch strokes onto the edge layer or the color layer, and
 * saveImage writes the composed result as a JPEG and adds it to the media store.
 */
package aspiration.studio.photo.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import aspiration.studio.photo.painter.obj.BrushPainter;
import aspiration.studio.photo.painter.obj.BrushSettings;
import aspiration.studio.photo.painter.ui.AutoOrientedImageButton;
import aspiration.studio.photo.painter.ui.DrawingPanelView;
import aspiration.studio.photo.painter.ui.IconGridAdapter;
import aspiration.studio.photo.painter.ui.GIFTextView;
import aspiration.studio.photo.painter.ui.GestureHandler;
import aspiration.studio.photo.painter.ui.ImageAdapter;
import aspiration.studio.photo.painter.ui.MediaScanClient;
import aspiration.studio.photo.painter.ui.ZoomablePreview;
import aspiration.studio.bitmap.BitmapLoader;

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
 * The activity is its own click, grid item, seek bar and dialog listener and the Runnable of its
 * worker thread, so each callback branches on the view id or on mode.
 */
public class PaintingActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, Runnable,
		BrushSettingsListener, ColorPickerSizeCallback {

	public AutoOrientedImageButton brushButton;
	public AutoOrientedImageButton styleButton;
	public AutoOrientedImageButton modeButton;
	public AutoOrientedImageButton saveOptionButton;
	/**
	 * Export and share stay hidden except in mode 2008, where refreshUi shows them; like either
	 * enters user draw mode 2005 or shows the like dialog.
	 */
	AutoOrientedImageButton exportButton;
	AutoOrientedImageButton shareButton;
	AutoOrientedImageButton likeButton;

	/**
	 * Overlay configuration UI
	 */
	public GridView frameGrid, filterGrid;
	/**
	 * filterAdapter backs filterGrid, shown in mode 2007 and redrawn when the threshold changes;
	 * frameAdapter backs frameGrid, shown in mode 2006, whose cells pick a brush preset.
	 */
	public ImageAdapter filterAdapter;
	public IconGridAdapter frameAdapter;

	/**
	 * Live drawing container
	 */
	public DrawingPanelView drawingPanel;

	/**
	 * Live drawing states
	 */
	public float lastTouchX;
	/**
	 * The previous point drawStroke received: it is the control point of the next curve segment,
	 * and the release branch of dispatchTouchEvent ends the path there.
	 */
	public float lastTouchY;

	/**
	 * User-defined color and style for user drawing
	 */
	public int userColor;
	/**
	 * userColor starts from the "usercolor" preference; both values change only in
	 * onSizeColorConfirmed, and a cancelled dialog puts userPaint back to them.
	 */
	public float userBrushWidth;

	/**
	 * Brush control
	 */
	public Paint userPaint;
	/**
	 * The pen for edge layer strokes in mode 2001 starts red and takes a width of a tenth of the
	 * image width; ColorSwatchDialog reports changes through onColorChanged and onSizeChanged.
	 * maxBrushWidth, a fifth of the width, is passed to both size dialogs.
	 */
	public int penColor;
	public float penWidth, maxBrushWidth;
	public Paint strokePaint;
	public Path strokePath;
	/**
	 * Volatile because the worker thread reads it on each pass; onResume sets it and onPause
	 * clears it.
	 */
	public volatile boolean running;
	/** The newest worker; an older one stops at its next pass. */
	private volatile Thread worker;
	/**
	 * Both canvases start with no bitmap: refreshUi points strokeCanvas at the edge layer on
	 * entering mode 2001, and the like click points userCanvas at paintBitmap before mode 2005.
	 */
	public Canvas strokeCanvas;
	public Canvas userCanvas;
	/**
	 * Kept so showToast can reuse one toast, and a new message replaces the last instead of
	 * queueing behind it.
	 */
	public Toast toast;

	/**
	 * The renderer's scale and offsets, written on each non-release touch event in draw modes and
	 * read by toCanvasCoords.
	 */
	public float zoomScale, offsetX, offsetY;
	protected boolean pinching;
	public ZoomablePreview canvasRenderer;
	/**
	 * After onCreate this is always a portrait-or-square copy of the loaded image; the painter,
	 * the filter previews and saveImage's rotation sizes all use it.
	 */
	public Bitmap sourceBitmap;
	/**
	 * The painter's color layer, shown by the renderer. It is also the lock the UI thread and the
	 * worker share around painter steps, resets and release.
	 */
	public Bitmap paintBitmap;

	public int pendingSave;

	/**
	 * Fetched again from brushPainter each time refreshUi enters mode 2001 or 2004.
	 */
	public Bitmap edgeLayer;

	/**
	 * Selected color
	 */
	private int selectedColor;
	/**
	 * selectedColor marks the button of the current mode; refreshUi first paints every button
	 * normalColor.
	 */
	private int normalColor;

	List items = new ArrayList();

	public BrushSettings brushStyle;
	public BrushPainter brushPainter;
	/**
	 * If the device cannot report orientation, onCreate finishes the activity.
	 */
	private OrientationEventListener orientationListener;
	/**
	 * saveImage writes a file only while needsNewFile is true. Later saves reuse the file named by
	 * timestamp until resetPainting sets the flag again.
	 */
	private String timestamp = null;
	private boolean needsNewFile = true;

	/**
	 * Both are full display pixels: grid cells use a third of each, and hint text uses a
	 * twenty-fourth of the width.
	 */
	private int screenHeight;
	private int screenWidth;

	public GestureHandler gestureHandler;
	/**
	 * brushScale is seek bar progress plus 5 (5 to 36, default 12); filterThreshold is progress
	 * plus 1 (1 to 32, default 7). onPause saves both.
	 */
	private int brushScale;
	private int filterThreshold;

	/**
	 * Page mode control
	 */
	public volatile int mode;// 2001 - drawing, 2002 - viewing, 2003 - processing, 2004 -
					// preview, 2005 - user draw
	public int modeCode;

	/**
	 * UI controls
	 */
	public GIFTextView hintView;

	/**
	 * SeekBar UI
	 */
	public SeekBar frameSeekBar, renderSeekBar, brushSizeSeekBar;

	/**
	 * Touches on this view go to PinchZoomTouchListener, which also feeds the gesture detector.
	 */
	public SurfaceView surfaceView;

	/**
	 * Set only from the stream of an ACTION_SEND intent with an image MIME type.
	 */
	private Uri imageUri;
	/**
	 * Either 0 or 270; at 270 saveImage turns the picture back to landscape before writing it.
	 */
	private int rotationDegrees;

	public PaintingActivity() {
		super();
		Log.i("PaintingActivity",
				"Instantiated new " + this.getClass());
	}

	/**
	 * Picks an animation and a string for the hint id; the text size is screenWidth / 24, so 30 on
	 * a 720 pixel wide display. An id not in the switch still makes the view visible with whatever
	 * it showed last.
	 */
	private void showHint(int hintId) {
		switch (hintId) {
		case 1:
			hintView.setGifResource(IconResources.hintTap);
			hintView.showText(getString(Strings.hintPaintRegion), screenWidth / 24);
			break;
		case 3:
			hintView.setGifResource(IconResources.hintTap);
			hintView.showText(getString(Strings.hintPaintStart), screenWidth / 24);
			break;
		case 4:
			hintView.setGifResource(IconResources.hintZoom);
			hintView.showText(getString(Strings.hintZoom), screenWidth / 24);
			break;
		case 6:
			hintView.setGifResource(IconResources.hintSwipe);
			hintView.showText(getString(Strings.hintSwipe), screenWidth / 24);
			break;
		case 7:
			hintView.setGifResource(IconResources.hintSwipeSecond);
			hintView.showText(getString(Strings.hintSwipeSecond), screenWidth / 24);
			break;
		case 9:
			hintView.setGifResource(IconResources.hintDraw);
			hintView.showText(getString(Strings.hintCreateRegion), screenWidth / 24);
			break;
		case 10:
			hintView.setGifResource(IconResources.hintTap);
			hintView.showText(getString(Strings.hintSelectStyle), screenWidth / 24);
			break;
		case 11:
			hintView.setGifResource(IconResources.hintTap);
			hintView.showText(getString(Strings.hintSelectMode), screenWidth / 24);
			break;
		case 12:
			hintView.setGifResource(IconResources.hintDraw);
			hintView.showText(getString(Strings.hintDraw), screenWidth / 24);
			break;
		default:
			break;
		}
		hintView.setVisibility(View.VISIBLE);
		hintView.invalidate();
	}

	/**
	 * The themed Dialog made first is used only for id 2; id 8 replaces it with an AlertDialog
	 * whose three buttons finish, dismiss or reset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this,
				StyleIds.dialogTheme);
		AlertDialog.Builder builder;
		switch (id) {
		case 8:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Strings.backDialogMessage);
			builder.setCancelable(false);
			builder.setPositiveButton(Strings.backDialogPositive,
					new PaintingFinishListener(this));
			builder.setNegativeButton(Strings.backDialogNegative,
					new PaintingDismissListener(this));
			builder.setNeutralButton(Strings.backDialogNeutral,
					new PaintingResetListener(this));
			dialog = builder.create();
			break;
		case 2:
			dialog.setContentView(Layouts.noticeDialog);
			TextView tvNotice = (TextView) dialog
					.findViewById(Ids.noticeText);
			tvNotice.setText(Strings.noticeText);
			tvNotice.setTextSize(16);
			break;
		default:
			dialog = null;
			break;
		}
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("PaintingActivity", "onCreate");
		super.onCreate(savedInstanceState);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only a shared item whose MIME type starts with "image/" sets imageUri.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					this.imageUri = imageUri;
				}
			}
		}

		if (sourceBitmap != null) {
			sourceBitmap = null;
		}
		sourceBitmap = BitmapLoader.loadScaledBitmap(this, imageUri);

		// query the media store for orientation
		String[] orientationCols = { MediaStore.Images.Media.ORIENTATION };
		// The media store orientation is trusted only when the query returns exactly one row;
		// otherwise it stays -1.
		Cursor cursor = getContentResolver().query(imageUri, orientationCols, null,
				null, null);
		int orientation = -1;
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			orientation = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		rotationDegrees = 0;
		// A landscape bitmap is redrawn into one with width and height swapped, for example
		// 1600×1200 into 1200×1600. Rotating 90 degrees and drawing at (0, -height) maps a source
		// pixel (x, y) to (height - y, x), which lies inside the new bitmap.
		if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
			Bitmap destination = Bitmap.createBitmap(sourceBitmap.getHeight(),
					sourceBitmap.getWidth(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(destination);

			// At 270 degrees the bitmap is drawn at (-width, 0), which maps (x, y) to (y, width -
			// x).
			if (orientation == 270) {
				canvas.rotate(270f);
				canvas.drawBitmap(sourceBitmap, -sourceBitmap.getWidth(), 0, null);
			} else {
				canvas.rotate(90f);
				canvas.drawBitmap(sourceBitmap, 0, -sourceBitmap.getHeight(), null);
				// Orientation 90 already wants this turn, so the result stays portrait when saved.
				// Any other value except 270 (0, or -1 when unknown) sets 270 so saveImage turns
				// the output back.
				if (orientation != 90) {
					rotationDegrees = 270;
				}
			}

			// The landscape original is recycled only after it has been drawn into destination.
			sourceBitmap.recycle();
			sourceBitmap = null;
			sourceBitmap = destination;
		}

		// Android accepts window features only before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(Layouts.painting);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Integer division on the width: a 720 pixel wide image gives a pen of 72, a maximum of
		// 144 and a user brush of 36.
		penWidth = sourceBitmap.getWidth() / 10;
		maxBrushWidth = sourceBitmap.getWidth() / 5;
		userBrushWidth = sourceBitmap.getWidth() / 20;
		penColor = Color.RED;
		selectedColor = getResources().getColor(ColorIds.selectedButton);
		normalColor = getResources().getColor(ColorIds.normalButton);

		SharedPreferences styles = getSharedPreferences("styles", Context.MODE_PRIVATE);
		userColor = styles.getInt("usercolor", Color.RED);

		// The painter works on the upright bitmap; its color layer is what the user sees and draws
		// on.
		brushPainter = new BrushPainter(sourceBitmap);
		paintBitmap = brushPainter.getColorLayer();

		// Starts idle; the worker only redraws until another mode is chosen.
		mode = 2002;

		surfaceView = (SurfaceView) findViewById(Ids.surface);
		gestureHandler = new GestureHandler();

		final GestureDetector mGestureDetector = new GestureDetector(
				gestureHandler);
		// The handler gets the activity so gestures can change styles and modes.
		gestureHandler.setActivity(this);

		final PinchZoomTouchListener mTouchListener = new PinchZoomTouchListener(
				this, mGestureDetector);
		surfaceView.setOnTouchListener(mTouchListener);

		/** add user buttons */
		styleButton = (AutoOrientedImageButton) findViewById(Ids.styleButton);
		styleButton.setOnClickListener(this);

		modeButton = (AutoOrientedImageButton) findViewById(Ids.modeButton);
		modeButton.setOnClickListener(this);

		brushButton = (AutoOrientedImageButton) findViewById(Ids.brushButton);
		brushButton.setOnClickListener(this);

		saveOptionButton = (AutoOrientedImageButton) findViewById(Ids.saveOptionButton);
		saveOptionButton.setOnClickListener(this);

		exportButton = (AutoOrientedImageButton) findViewById(Ids.exportButton);
		exportButton.setOnClickListener(this);

		shareButton = (AutoOrientedImageButton) findViewById(Ids.shareButton);
		shareButton.setOnClickListener(this);

		likeButton = (AutoOrientedImageButton) findViewById(Ids.likeButton);
		likeButton.setOnClickListener(this);

		orientationListener = new PaintingOrientationListener(this, this);
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			finish();
		}

		frameSeekBar = (SeekBar) findViewById(Ids.frameSeekBar);
		frameSeekBar.setOnSeekBarChangeListener(this);
		// The maxima match the cases in applyFrameStyle (0 to 4) and applyRenderStyle (0 to 3).
		frameSeekBar.setMax(4);

		brushSizeSeekBar = (SeekBar) findViewById(Ids.brushSizeSeekBar);
		brushSizeSeekBar.setOnSeekBarChangeListener(this);

		renderSeekBar = (SeekBar) findViewById(Ids.renderSeekBar);
		renderSeekBar.setOnSeekBarChangeListener(this);
		renderSeekBar.setMax(3);

		filterGrid = (GridView) findViewById(Ids.gridFilter);
		// Dividing by 3.1 leaves room for three columns: 720 / 3.1 gives cells 232 wide.
		filterGrid.setColumnWidth((int) (screenWidth / 3.1));
		filterAdapter = new ImageAdapter(this);
		filterAdapter.setItemSize((int) (screenWidth / 3.1),
				(int) (screenHeight / 3.1));
		filterAdapter.setSourceBitmap(sourceBitmap);
		filterGrid.setOnItemClickListener(this);

		frameGrid = (GridView) findViewById(Ids.gridFrame);
		frameGrid.setColumnWidth((int) (screenWidth / 3.1));
		frameAdapter = new IconGridAdapter(this);
		frameAdapter.setCellSize((int) (screenWidth / 3.1),
				(int) (screenHeight / 3.1));
		frameGrid.setOnItemClickListener(this);

		hintView = (GIFTextView) findViewById(Ids.hintView);
		hintView.setVisibility(View.GONE);
		hintView.invalidate();

		drawingPanel = (DrawingPanelView) findViewById(Ids.drawingPanel);
		drawingPanel.useRegionMode();
		drawingPanel.setVisibility(View.GONE);
		drawingPanel.invalidate();
		drawingPanel.setSize(screenWidth / 3, screenWidth);

		running = false;
		pendingSave = 0;

		strokePath = new Path();

		strokePaint = new Paint();
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(penColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(penWidth);

		strokeCanvas = new Canvas();

		userPaint = new Paint();
		userPaint.setStrokeJoin(Paint.Join.ROUND);
		userPaint.setStrokeCap(Paint.Cap.ROUND);
		userPaint.setColor(userColor);
		userPaint.setStyle(Paint.Style.STROKE);
		userPaint.setStrokeWidth(userBrushWidth);

		userCanvas = new Canvas();

		canvasRenderer = new ZoomablePreview(surfaceView);
		canvasRenderer.setImage(paintBitmap);
		canvasRenderer.setGhost(null);

		// Restores saved choices. The brush size bar is set to threshold minus 1, the reverse of
		// the +1 in onProgressChanged. The two apply calls also save the style back and show its
		// name.
		int renderStyle = styles.getInt("render_style", 0);
		int frameStyle = styles.getInt("frame_style", 0);
		filterThreshold = styles.getInt("filter_threshold", 7);
		brushScale = styles.getInt("brush_scale", 12);
		filterAdapter.setThreshold(filterThreshold);
		filterAdapter.setUpToDate(false);
		brushPainter.setColorThreshold(filterThreshold);
		brushPainter.setDensity(brushScale);
		brushSizeSeekBar.setProgress(filterThreshold - 1);
		applyRenderStyle(renderStyle);
		applyFrameStyle(frameStyle);

		gestureHandler.setRenderStyle(renderStyle);
		gestureHandler.setFrameStyle(frameStyle);

		AdView adView = (AdView) this
				.findViewById(Ids.adView);
		// The ad loads only when isRestrictedRegion is false; otherwise the view is removed from
		// the layout.
		if (!isRestrictedRegion()) {
			adView.loadAd(new AdRequest());
		} else {
			adView.setVisibility(View.GONE);
			adView.invalidate();
		}

		SharedPreferences hintPreferences = getSharedPreferences("hinter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = hintPreferences.edit();
		
		// The welcome dialog shows once: the flag is committed as soon as the dialog is shown,
		// whichever button is pressed.
		boolean welcomeShown = hintPreferences.getBoolean("firsttime_painting", false);
		if (!welcomeShown) {

			final Dialog hintDialog = new Dialog(this);
			hintDialog.setTitle(Strings.welcomeTitle);
			hintDialog.setCanceledOnTouchOutside(true);

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView message = new TextView(this);

			message.setText(Strings.welcomeMessage);
			message.setTextSize(18);
			message.setWidth(480);
			message.setPadding(4, 0, 4, 10);
			ll.addView(message);

			Button gotoButton = new Button(this);
			gotoButton.setText(Strings.goButton);
			gotoButton.setOnClickListener(new HelpClickListener(
					this, hintDialog));
			ll.addView(gotoButton);

			Button exitButton = new Button(this);
			exitButton.setText(Strings.skipButton);
			exitButton.setOnClickListener(new DialogExitListener(hintDialog));
			ll.addView(exitButton);

			hintDialog.setContentView(ll);
			hintDialog.show();
			welcomeShown = true;
			editor.putBoolean("firsttime_painting", welcomeShown);
			editor.commit();
		}

	}

	/**
	 * A value below zero adds no number, so (label, -1) shows only the label and (label, 7) shows
	 * "label 7".
	 */
	void showToast(int toastTextId, int value, int length) {
		String text = getString(toastTextId);
		if (value >= 0)
			text = text + " " + value;
		if (toast != null) {
			toast.setText(text);
			toast.setDuration(length);
			toast.show();
		} else {
			toast = Toast.makeText(this, text, length);
			toast.show();
		}
	}

	/**
	 * Resets every optional control to hidden and every button to normalColor, then shows what the
	 * current mode needs. Hint counters are read here but only written in mode 2001; the editor is
	 * committed at the end either way.
	 */
	public final void refreshUi() {
		SharedPreferences hintPreferences = getSharedPreferences("hinter", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = hintPreferences.edit();
		int createRegionHint = hintPreferences.getInt("createregion_count", 0);
		int createdRegionHint = hintPreferences.getInt("createdregion_count", 0);
		int styleHint = hintPreferences.getInt("paintsytle_count", 0);
		int modeHint = hintPreferences.getInt("paintmode_count", 0);
		int brushHint = hintPreferences.getInt("brush_count", 0);
		int selectStyleHint = hintPreferences.getInt("selectstyle_count", 0);
		int selectModeHint = hintPreferences.getInt("selectmode_count", 0);
		int drawHint = hintPreferences.getInt("draw_count", 0);
		int swipeHint1 = hintPreferences.getInt("swipe_count1", 0);
		int swipeHint2 = hintPreferences.getInt("swipe_count2", 0);
		int zoomHint = hintPreferences.getInt("zoom_count", 0);
		int saveHint = hintPreferences.getInt("save_count", 0);
		int gridViewPosition = hintPreferences.getInt("gridview", 0);
		int styleViewPosition = hintPreferences.getInt("styleview", 0);

		hintView.setVisibility(View.GONE);
		hintView.invalidate();
		exportButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		frameSeekBar.setVisibility(View.GONE);
		renderSeekBar.setVisibility(View.GONE);
		brushSizeSeekBar.setVisibility(View.GONE);
		brushButton.setBackgroundColor(normalColor);
		styleButton.setBackgroundColor(normalColor);
		modeButton.setBackgroundColor(normalColor);
		likeButton.setBackgroundColor(normalColor);
		saveOptionButton.setBackgroundColor(normalColor);

		switch (mode) {
		case 2001:// draw mode
			brushButton.setBackgroundColor(selectedColor);
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			// The edge layer is both the ghost over the preview and the target of strokeCanvas, so
			// pen strokes in this mode land on it.
			edgeLayer = brushPainter.getEdgeLayer();
			canvasRenderer.setGhost(edgeLayer);
			strokeCanvas.setBitmap(edgeLayer);
			canvasRenderer.redraw();
			drawingPanel.setBitmaps(sourceBitmap, brushPainter.getEdgeLayer());
			drawingPanel.useRegionMode();
			if (createRegionHint <= 0) {
				// createregion_count is set only once createdregion_count has reached exactly 1,
				// so the region hint keeps showing until then.
				if (createdRegionHint == 1) {
					editor.putInt("createregion_count", 1);
				}
				showHint(9);
			}

			// A new swatch dialog opens each time refreshUi runs in mode 2001.
			ColorSwatchDialog colorSwatchDialog = new ColorSwatchDialog(this,
					penWidth, maxBrushWidth, this);
			colorSwatchDialog.show();
			break;
		case 2002: // pause,
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();

			// Only the first unmet step of this chain is prompted. For example, with style and
			// mode counters at 1 and brush at 0, only the brush button is highlighted.
			if (styleHint <= 0) {
				styleButton.setHighlighted(true);
			} else if (modeHint <= 0) {
				modeButton.setHighlighted(true);
			} else if (brushHint <= 0) {
				brushButton.setHighlighted(true);
			} else if (zoomHint < 2) {
				showHint(4);
			} else if (swipeHint1 <= 0) {
				showHint(6);
			} else if (swipeHint1 > 1 && swipeHint2 <= 0) {
				showHint(7);
			} else if (saveHint <= 0) {
				saveOptionButton.setHighlighted(true);
			}
			break;

		case 2003: // processing,
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();
			break;
		case 2004: // preview
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			edgeLayer = brushPainter.getEdgeLayer();
			canvasRenderer.setGhost(edgeLayer);
			canvasRenderer.redraw();
			int regionHint = hintPreferences.getInt("paintregion_count", 0);
			int startHint = hintPreferences.getInt("paintstart_count", 0);
			// Before the brush has been used the start hint shows; after that the region hint
			// shows until its counter reaches 2.
			if (startHint < 2 && brushHint <= 0) {
				showHint(3);
			} else if (brushHint > 0 && regionHint < 2) {
				showHint(1);
			}
			break;
		case 2005: // draw mode
			likeButton.setBackgroundColor(selectedColor);
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			// User drawing hides the edge ghost; drawingPanel shows paintBitmap in draw mode.
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();
			if (drawHint <= 0) {
				showHint(12);
			}

			ColorPickerSizeDialog colorPickSizeDialog = new ColorPickerSizeDialog(
					this, userColor, userBrushWidth, maxBrushWidth, this);
			colorPickSizeDialog.refresh();
			colorPickSizeDialog.show();
			drawingPanel.setBitmaps(paintBitmap, null);
			drawingPanel.useDrawMode();
			break;
		case 2006:
			styleButton.setBackgroundColor(selectedColor);
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			brushSizeSeekBar.setVisibility(View.VISIBLE);
			// Shows brushScale minus 5, the reverse of the +5 in onProgressChanged.
			brushSizeSeekBar.setProgress(brushScale - 5);
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();
			if (frameGrid.getVisibility() != View.VISIBLE) {
				frameGrid.setVisibility(View.VISIBLE);
				frameGrid.setAdapter(frameAdapter);
				// The adapter and saved scroll position are set only when the grid was not already
				// visible, so a redraw does not scroll it.
				frameGrid.setSelection(styleViewPosition);
			}
			if (selectStyleHint <= 0) {
				showHint(10);
			}
			break;
		case 2007:
			modeButton.setBackgroundColor(selectedColor);
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			brushSizeSeekBar.setVisibility(View.VISIBLE);
			// The same seek bar here edits the filter threshold, so it shows threshold minus 1.
			brushSizeSeekBar.setProgress(filterThreshold - 1);
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();
			if (filterGrid.getVisibility() != View.VISIBLE) {
				filterGrid.setVisibility(View.VISIBLE);
				filterGrid.setAdapter(filterAdapter);
				filterGrid.setSelection(gridViewPosition);
			}
			if (selectModeHint <= 0) {
				showHint(11);
			}
			break;
		case 2008:
			saveOptionButton.setBackgroundColor(selectedColor);
			if (filterGrid.getVisibility() != View.GONE) {
				filterGrid.setVisibility(View.GONE);
			}
			if (frameGrid.getVisibility() != View.GONE) {
				frameGrid.setVisibility(View.GONE);
			}
			canvasRenderer.setGhost(null);
			canvasRenderer.redraw();
			exportButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			frameSeekBar.setVisibility(View.VISIBLE);
			renderSeekBar.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		editor.commit();
		exportButton.invalidate();
		shareButton.invalidate();
		saveOptionButton.invalidate();
		brushButton.invalidate();
		styleButton.invalidate();
		modeButton.invalidate();
		likeButton.invalidate();
		frameSeekBar.invalidate();
		renderSeekBar.invalidate();
		brushSizeSeekBar.invalidate();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshUi runs before the worker starts, so controls match mode before the first redraw.
		refreshUi();
		// A new worker is started on every resume. onPause clears running, and the old loop exits
		// within about one second of waiting, or at its next pass once a newer worker runs.
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the two drawing modes read touches here; super is called for every event so views
		// and listeners still receive it.
		if (mode == 2005 || mode == 2001) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				// drawingPanel is visible only after drawStroke has begun a stroke, so a release
				// with no stroke draws nothing.
				if (drawingPanel.getVisibility() == View.VISIBLE) {
					strokePath.lineTo(lastTouchX, lastTouchY);
					if (mode == 2001) {
						strokeCanvas.drawPath(strokePath, strokePaint);
					} else if (mode == 2005) {
						// Same order as drawStroke: commitStroke first, then the path onto the
						// color layer.
						commitStroke();
						userCanvas.drawPath(strokePath, userPaint);
					}
					strokePath.reset();
					canvasRenderer.redraw();
				}
				drawingPanel.setVisibility(View.GONE);
				drawingPanel.invalidate();
				break;
			default:
				// Other actions copy the renderer's scale and offsets before the event moves on,
				// so toCanvasCoords uses values from this event.
				zoomScale = canvasRenderer.getScale();
				offsetX = canvasRenderer.getOffsetX();
				offsetY = canvasRenderer.getOffsetY();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Half of each offset is removed before dividing by the scale. With offsets (100, 40) and
	 * scale 2, screen point (300, 200) becomes ((300 - 50) / 2, (200 - 20) / 2) = (125, 90).
	 */
	public final float[] toCanvasCoords(float x, float y) {
		float newX = (x - (offsetX / 2)) / zoomScale;
		float newY = (y - (offsetY / 2)) / zoomScale;
		return new float[] { newX, newY };
	}

	@Override
	protected void onPause() {
		// Clearing running first lets the worker stop; render, frame and user color were saved
		// when chosen, so only these two values are written here.
		running = false;
		SharedPreferences styles = getSharedPreferences("styles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = styles.edit();
		editor.putInt("filter_threshold", filterThreshold);
		editor.putInt("brush_scale", brushScale);
		editor.commit();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Taken under the paintBitmap lock, so a paintStep the worker holds the lock for finishes
		// before the painter's bitmaps are released.
		synchronized (paintBitmap) {
			brushPainter.releaseBitmaps();
		}
		orientationListener.disable();
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		canvasRenderer.setGhost(null);
		// Every mode other than 2002 returns to 2002; 2003 also resets the painting under the
		// lock, and 2005 then shows the back dialog. In 2002 itself the back dialog shows.
		if (mode == 2001) {
			mode = 2002;
			refreshUi();
		} else if (mode == 2005) {
			mode = 2002;
			refreshUi();
			showDialog(8);
		}  else if (mode == 2003) {
			synchronized (paintBitmap) {
				resetPainting();
			}
			mode = 2002;
			refreshUi();
		} else if (mode == 2004) {
			mode = 2002;
			refreshUi();
		} else if (mode == 2006 || mode == 2007) {
			mode = 2002;
			refreshUi();
		} else if (mode == 2008) {
			mode = 2002;
			refreshUi();
		} else {
			showDialog(8);
		}
	}

	/**
	 * Each shown caller holds the paintBitmap lock. Setting needsNewFile makes the next save write
	 * a new file.
	 */
	public final void resetPainting() {
		brushPainter.applyMask();
		canvasRenderer.redraw();
		needsNewFile = true;
	}

	public void onClick(View v) {
		SharedPreferences hintPreferences = getSharedPreferences("hinter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = hintPreferences.edit();
		int styleHint = hintPreferences.getInt("paintsytle_count", 0);
		int modeHint = hintPreferences.getInt("paintmode_count", 0);
		int brushHint = hintPreferences.getInt("brush_count", 0);
		int saveHint = hintPreferences.getInt("save_count", 0);
		int liked = 0;

		// Any click during processing stops it and resets the painting before the button itself is
		// handled.
		if (mode == 2003) {
			mode = 2002;
			refreshUi();
			synchronized (paintBitmap) {
				resetPainting();
			}
		}

		if (v.getId() == Ids.styleButton) {
			// Style, mode and save buttons toggle between their own mode and 2002; the brush
			// button always enters 2001.
			if (mode != 2006) {
				if (styleHint <= 0) {
					// Counters rise only from 0 to 1, and the highlight is removed on that first
					// press.
					editor.putInt("paintsytle_count", styleHint + 1);
					if (styleButton.isHighlighted()) {
						styleButton.setHighlighted(false);
					}
				}
				mode = 2006;
				refreshUi();
			} else {
				mode = 2002;
				refreshUi();
			}
		} else if (v.getId() == Ids.modeButton) {
			if (mode != 2007) {
				if (modeHint <= 0) {
					editor.putInt("paintmode_count", modeHint + 1);
				}
				// The mode button's highlight is cleared on every press into mode 2007, not only
				// the first.
				if (modeButton.isHighlighted()) {
					modeButton.setHighlighted(false);
				}
				mode = 2007;
				refreshUi();
			} else {
				mode = 2002;
				refreshUi();
			}
		} else if (v.getId() == Ids.exportButton) {
			// save
			if (paintBitmap != null) {
				saveImage();
			}
		} else if (v.getId() == Ids.shareButton) {
			if (paintBitmap != null) {
				// saveImage returns null when nothing was composed or writing failed, so nothing
				// is shared then; an unchanged painting reuses the file already written.
				File outputFile = saveImage();
				if (outputFile != null) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + outputFile.getAbsolutePath()));
					if (!isRestrictedRegion()) {
						shareIntent.putExtra(
								Intent.EXTRA_TEXT,
								getString(Strings.shareMessage) + getString(Strings.shareLink));
					}
					startActivity(Intent.createChooser(shareIntent,
							getString(Strings.shareChooserTitle)));
				}
			}
		} else if (v.getId() == Ids.saveOptionButton) {
			if (saveHint <= 0) {
				// The pre-increment stores 1 when the counter was 0.
				editor.putInt("save_count", ++saveHint);
				if (saveOptionButton.isHighlighted()) {
					saveOptionButton.setHighlighted(false);
				}
			}
			if (mode != 2008) {
				mode = 2008;
				refreshUi();
			} else {
				mode = 2002;
				refreshUi();
			}
		} else if (v.getId() == Ids.brushButton) {
			if (brushHint <= 0) {
				editor.putInt("brush_count", brushHint + 1);
				if (brushButton.isHighlighted()) {
					brushButton.setHighlighted(false);
				}
			}
			mode = 2001;
			refreshUi();
		} else if (v.getId() == Ids.likeButton) {
			SharedPreferences prefs = getSharedPreferences("facebook", 0);
			// Until "liked" in the "facebook" preferences is nonzero, the dialog opens instead of
			// user drawing, unless isRestrictedRegion is true.
			liked = prefs.getInt("liked", 0);
			if (liked == 0 && !isRestrictedRegion()) {
				// dialog shown until the user has liked the page
				mode = 2002;
				refreshUi();
				final Dialog commentDialog = new Dialog(
						PaintingActivity.this);
				commentDialog.setTitle(Strings.likeTitle);
				commentDialog.setCanceledOnTouchOutside(true);

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView message = new TextView(this);

				message.setText(Strings.likeMessage);
				message.setTextSize(18);
				message.setWidth(480);
				message.setPadding(4, 0, 4, 10);
				ll.addView(message);

				Button gotoButton = new Button(this);
				gotoButton.setText(Strings.goButton);
				gotoButton.setOnClickListener(new LikeFacebookListener(
						PaintingActivity.this, commentDialog));
				ll.addView(gotoButton);

				Button exitButton = new Button(this);
				exitButton.setText(Strings.laterButton);
				exitButton
						.setOnClickListener(new DialogHideListener(
								commentDialog));
				ll.addView(exitButton);

				commentDialog.setContentView(ll);
				commentDialog.show();
			} else {
				modeCode = 10000;
				// The user canvas targets the color layer and the blend layer is reset before mode
				// 2005 begins.
				userCanvas.setBitmap(paintBitmap);
				brushPainter.resetBlendLayer();
				mode = 2005;
				refreshUi();
			}
		}
		// Committed on every click, even when no counter changed.
		editor.commit();
	}

	/**
	 * Composes the result and writes it under PhotoPainter on external storage as PhotoPainter_
	 * plus a year-to-second timestamp. Returns the file, or null when composeResult gave nothing
	 * or the write failed; no message shows in either case.
	 */
	private File saveImage() {

		File imageFile = null;

		Bitmap finalImage = brushPainter.composeResult();
		File f = Environment.getExternalStorageDirectory();
		File dir = new File(f.getAbsolutePath() + "/PhotoPainter/");
		if (finalImage != null) {

			if (!dir.exists()) {
				dir.mkdir();
			}

			// A new file is written only after a change; otherwise the name is rebuilt from the
			// stored timestamp and nothing is rewritten.
			if (needsNewFile) {
				Date now = new Date();
				timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(now);

				imageFile = new File(Environment.getExternalStorageDirectory()
						+ "/PhotoPainter/", "PhotoPainter_" + timestamp
						+ ".jpg");
				imageFile.setLastModified(now.getTime());
				try {
					FileOutputStream fos = new FileOutputStream(imageFile);
					// At 0 the result is written as it is. At 270 it is drawn into a bitmap with
					// sourceBitmap's sizes swapped, with the same 270 degree mapping as onCreate,
					// so 1200×1600 goes back to 1600×1200.
					if (rotationDegrees == 0) {
						finalImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						
					} else if (rotationDegrees == 270) {
						Bitmap destination = Bitmap.createBitmap(sourceBitmap.getHeight(),
								sourceBitmap.getWidth(), Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(destination);

						canvas.rotate(270f);
						canvas.drawBitmap(finalImage, -finalImage.getWidth(), 0, null);
						
						destination.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						destination.recycle();
						destination = null;
					}
					fos.close();
					ContentValues image = new ContentValues();

					image.put(MediaStore.Images.Media.TITLE, "PhotoPainter_"
							+ timestamp);
					image.put(MediaStore.Images.Media.DISPLAY_NAME,
							"PhotoPainter_" + timestamp);
					image.put(MediaStore.Images.Media.DESCRIPTION,
							"PhotoPainter_" + timestamp);
					// DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
					image.put(MediaStore.Images.Media.DATE_ADDED,
							now.getTime() / 1000);
					image.put(MediaStore.Images.Media.DATE_TAKEN,
							now.getTime());
					image.put(MediaStore.Images.Media.DATE_MODIFIED,
							now.getTime() / 1000);
					image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// Orientation is 0 because the pixels in the file are already in their final
					// position.
					image.put(MediaStore.Images.Media.ORIENTATION, 0);
					final File parent = imageFile.getParentFile();
					String path = parent.toString().toLowerCase();
					String name = parent.getName().toLowerCase();
					// The bucket id is the hash of the lowercased folder path, and the bucket name
					// is the lowercased folder name.
					image.put(ImageColumns.BUCKET_ID, path.hashCode());
					image.put(ImageColumns.BUCKET_DISPLAY_NAME, name);
					// Read after the stream is closed, so the size includes every byte.
					image.put(Images.Media.SIZE, imageFile.length());
					
					ContentResolver cr = getContentResolver();
					cr.insert(Images.Media.EXTERNAL_CONTENT_URI, image);

					// Asks the media scanner to scan the new file.
					new MediaScanClient(this, imageFile);
				} catch (IOException e) {
					// Nothing was saved: no message, nothing to share, and the next save tries
					// again. The blend layer that composeResult drew over is put back.
					e.printStackTrace();
					brushPainter.refreshAllowMask();
					return null;
				}
				// Cleared only after a complete write, so a failed save tries a new file next
				// time.
				needsNewFile = false;
			} else {
				imageFile = new File(Environment.getExternalStorageDirectory()
						+ "/PhotoPainter/", "PhotoPainter_" + timestamp
						+ ".jpg");
			}
			// Runs on both the new-file and reuse paths, after composeResult has drawn over the
			// blend layer.
			brushPainter.refreshAllowMask();
			showToast(Strings.imageSaved, -1, Toast.LENGTH_LONG);
			RatePrompt.showRatePrompt(this);
			refreshUi();

		}
		return imageFile;
	}

	/**
	 * Called before every user stroke is drawn onto paintBitmap.
	 */
	protected final void commitStroke() {
		brushPainter.drawBlendLayer();
	}

	/**
	 * Loops until running is cleared or a newer worker replaces this one. In mode 2003 it checks
	 * and steps the painter under the paintBitmap lock; otherwise it waits up to a second and
	 * redraws in modes 2002, 2004 and 2008.
	 */
	public void run() {
		Log.i("PaintingActivity", "Starting painting processing thread");
		int uiTick = 0;
		while (running && worker == Thread.currentThread()) {
			if (mode == 2003) {// processing image
				int result;
				synchronized (paintBitmap) {
					if (brushPainter.isFinished()) {
						runOnUiThread(new PaintingTitleRunnable(this));
					}
					result = brushPainter.paintStep();
				}
				// uiTick counts 0 to 10 before it exceeds 10, so the preview and progress update
				// on every twelfth step.
				if (uiTick > 10) {
					canvasRenderer.redraw();
					runOnUiThread(new PaintingProgressRunnable(this));
					uiTick = 0;
				} else {
					uiTick++;
				}
				// A step result of -2 ends the pass: mode returns to 2002 before the reset, so the
				// loop stops stepping, and the UI is told afterwards.
				if (result == -2) {
					mode = 2002;
					synchronized (paintBitmap) {
						resetPainting();
					}
					runOnUiThread(new PaintingFinishedRunnable(this));
				}
			} else {
				try {
					synchronized (this) {
						// Waits on the activity's monitor, the same one drawStroke waits on; no
						// notify appears here, so the wait ends on its timeout.
						this.wait(1000);
						if (mode == 2002 || mode == 2004 || mode == 2008) {
							canvasRenderer.redraw();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * These callbacks change only the mode 2001 pen, and only strokes drawn afterwards.
	 */
	@Override
	public final void onColorChanged(int color) {
		strokePaint.setColor(color);
		penColor = color;
	}

	@Override
	public final void onSizeChanged(float newWidth) {
		strokePaint.setStrokeWidth(newWidth);
		penWidth = newWidth;
	}

	/**
	 * Saves the choice, then decodes the frame as ARGB_8888 without dithering. Style 0 and unknown
	 * values give a null overlay, which removes the frame. Renderer and painter get the same
	 * bitmap, so the preview and the saved image match. Setting the seek bar here is safe because
	 * onProgressChanged ignores changes not made by the user.
	 */
	public final void applyFrameStyle(int frameStyle) {
		SharedPreferences styles = getSharedPreferences("styles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = styles.edit();
		editor.putInt("frame_style", frameStyle);
		editor.commit();

		Bitmap b = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		switch (frameStyle) {
		case 0:
			b = null;
			showToast(Strings.frameName0, -1, Toast.LENGTH_LONG);
			break;
		case 1:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.frame1, opts);
			showToast(Strings.frameName1, -1, Toast.LENGTH_LONG);
			break;
		case 2:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.frame2, opts);
			showToast(Strings.frameName2, -1, Toast.LENGTH_LONG);
			break;
		case 3:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.frame3, opts);
			showToast(Strings.frameName3, -1, Toast.LENGTH_LONG);
			break;
		case 4:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.frame4, opts);
			showToast(Strings.frameName4, -1, Toast.LENGTH_LONG);
			break;

		default:
			break;
		}

		canvasRenderer.setOverlay(b);
		brushPainter.setOverlay(b);
		frameSeekBar.setProgress(frameStyle);
	}

	/**
	 * Works like applyFrameStyle, but the texture becomes the renderer's darken layer and the
	 * painter's second overlay; 0 or an unknown value clears both.
	 */
	public final void applyRenderStyle(int renderStyle) {
		SharedPreferences styles = getSharedPreferences("styles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = styles.edit();
		editor.putInt("render_style", renderStyle);
		editor.commit();

		Bitmap b = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		switch (renderStyle) {
		case 0:
			b = null;
			showToast(Strings.renderName0, -1, Toast.LENGTH_LONG);
			break;
		case 1:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.texture1, opts);
			showToast(Strings.renderName1, -1, Toast.LENGTH_LONG);
			break;
		case 2:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.texture2, opts);
			showToast(Strings.renderName2, -1, Toast.LENGTH_LONG);
			break;
		case 3:
			b = BitmapFactory.decodeResource(getResources(),
					IconResources.texture3, opts);
			showToast(Strings.renderName3, -1, Toast.LENGTH_LONG);
			break;

		default:
			break;
		}

		canvasRenderer.setDarkenLayer(b);
		brushPainter.setSecondOverlay(b);
		renderSeekBar.setProgress(renderStyle);
	}

	/**
	 * Puts userPaint back to the last confirmed color and width before closing the dialog.
	 */
	@Override
	public final void onSizeColorCancelled(ColorPickerSizeDialog d) {
		userPaint.setColor(userColor);
		userPaint.setStrokeWidth(userBrushWidth);
		d.dismiss();
	}

	/**
	 * Both values go into userPaint, but only the color is saved, so the width falls back to a
	 * twentieth of the image width on the next launch.
	 */
	@Override
	public final void onSizeColorConfirmed(ColorPickerSizeDialog d,
			int newColor, float newWidth) {
		userColor = newColor;
		userBrushWidth = newWidth;
		userPaint.setColor(userColor);
		userPaint.setStrokeWidth(userBrushWidth);
		d.dismiss();
		SharedPreferences styles = getSharedPreferences("styles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = styles.edit();
		editor.putInt("usercolor", userColor);
		editor.commit();
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// paint with color
		SharedPreferences hintPreferences = getSharedPreferences("hinter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = hintPreferences.edit();

		// A filter pick starts a color pass: position 2 gives modeCode 1003, then preview mode.
		if (parent.equals(filterGrid)) {
			modeCode = position + 1001;
			brushPainter.startColorPass(modeCode);
			mode = 2004;
			refreshUi();
			editor.putInt("gridview", position);
			editor.putInt("selectmode_count", 1);
		} else {
			// Frame positions above 5 open the locked style dialog and return to idle, unless
			// isRestrictedRegion is true.
			if (position > 5 && !isRestrictedRegion()) {
				// dialog for the locked styles
				mode = 2002;
				refreshUi();
				final Dialog commentDialog = new Dialog(
						PaintingActivity.this);
				commentDialog.setTitle(Strings.lockedStyleTitle);
				commentDialog.setCanceledOnTouchOutside(true);

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);

				TextView message = new TextView(this);

				message.setText(Strings.lockedStyleMessage);
				message.setTextSize(18);
				message.setWidth(480);
				message.setPadding(4, 0, 4, 10);
				ll.addView(message);

				Button gotoButton = new Button(this);
				gotoButton.setText(Strings.goButton);
				gotoButton.setOnClickListener(new OpenLinkClickListener(
						PaintingActivity.this, commentDialog));
				ll.addView(gotoButton);

				Button exitButton = new Button(this);
				exitButton.setText(Strings.laterButton);
				exitButton.setOnClickListener(new DialogCloseListener(
						commentDialog));
				ll.addView(exitButton);

				commentDialog.setContentView(ll);
				commentDialog.show();
			} else {
				// Positions 0 to 7 pick a preset; 8 clears brushStyle so the painter randomizes. A
				// position above 8 keeps the previous brushStyle, and randomizes if none was ever
				// set.
				if (position == 0) {
					brushStyle = BrushSettings.PRESET_FINE_DETAIL;
				} else if (position == 1) {
					brushStyle = BrushSettings.PRESET_SMALL_EDGE;
				} else if (position == 2) {
					brushStyle = BrushSettings.PRESET_EDGE_SHARP;
				} else if (position == 3) {
					brushStyle = BrushSettings.PRESET_MEDIUM_EDGE;
				} else if (position == 4) {
					brushStyle = BrushSettings.PRESET_SOFT_BLEND;
				} else if (position == 5) {
					brushStyle = BrushSettings.PRESET_SOFT_SHADE;
				} else if (position == 6) {
					brushStyle = BrushSettings.PRESET_BROAD_WASH;
				} else if (position == 7) {
					brushStyle = BrushSettings.PRESET_EDGE_ACCENT;
				} else if (position == 8) {
					brushStyle = null;
				}

				if (brushStyle == null) {
					brushPainter.randomizeSettings();
				} else {
					brushPainter.configure(brushStyle);
				}
				mode = 2004;
				refreshUi();
				editor.putInt("styleview", position);
				editor.putInt("selectstyle_count", 1);
			}
		}
		editor.commit();
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Programmatic setProgress calls are ignored, so applyFrameStyle and applyRenderStyle can
		// set the bars without calling themselves again.
		if (!fromUser) {
			return;
		}
		if (seekBar.getId() == Ids.frameSeekBar) {
			applyFrameStyle(progress);
			gestureHandler.setFrameStyle(progress);
		} else if (seekBar.getId() == Ids.renderSeekBar) {
			applyRenderStyle(progress);
			gestureHandler.setRenderStyle(progress);
		} else if (seekBar.getId() == Ids.brushSizeSeekBar) {
			// One bar serves two settings: in mode 2007 progress 6 gives threshold 7, otherwise
			// progress 6 gives brush scale 11. Progress outside 0 to 31 is ignored.
			if (mode == 2007) {
				if (progress >= 0 && progress < 32) {
					filterThreshold = progress + 1;
					filterAdapter.setThreshold(filterThreshold);
					filterAdapter.setUpToDate(false);
					filterGrid.invalidateViews();
					brushPainter.setColorThreshold(filterThreshold);
					showToast(Strings.filterThresholdLabel,
							filterThreshold, Toast.LENGTH_LONG);
				}
			} else {
				if (progress >= 0 && progress < 32) {
					brushScale = progress + 5;
					brushPainter.setDensity(brushScale);
					showToast(Strings.brushScaleLabel, brushScale,
							Toast.LENGTH_LONG);
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stores the first launch time in milliseconds on the first call. If that time lies inside one
	 * of four fixed ranges, a string is compared with itself, ignoring case, so the result is
	 * true; otherwise the result is true only when the two string resources match, ignoring case.
	 */
	private boolean isRestrictedRegion() {
		final SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("apprater", Context.MODE_PRIVATE);

		Long date_firstLaunch = prefs.getLong("date_firstlaunch",
				0);
		if (date_firstLaunch == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch",
					date_firstLaunch);
			editor.commit();
		}
		if ((date_firstLaunch > 1380672044000L && date_firstLaunch < 1381795244000L)
				|| (date_firstLaunch > 1383264000000L && date_firstLaunch < 1383523200000L)
				|| (date_firstLaunch > 1393238405000L && date_firstLaunch < 1393848000000L)
				|| (date_firstLaunch > 1412090832000L && date_firstLaunch < 1412985600000L))
			return getString(
					Strings.regionMarker).equalsIgnoreCase(
					getString(Strings.regionMarker));
		else
			return getString(Strings.shareLink)
					.equalsIgnoreCase(
							getString(Strings.regionMarker));
	}

	/**
	 * Draw current brush stroke
	 * 
	 * @param historySize
	 *            greater than 0 to continue the current stroke
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 */
	public final void drawStroke(int historySize, float x, float y,
			float screenX, float screenY) {
		// A continued stroke curves to the midpoint of the last and new points, using the last
		// point as control. From (10, 10) to (30, 20) it ends at (20, 15).
		if (historySize > 0) {
			strokePath.quadTo(lastTouchX, lastTouchY, (lastTouchX + x) / 2,
					(lastTouchY + y) / 2);
			// In mode 2001 each segment is drawn, then the path restarts at the midpoint, so only
			// the new piece is painted. In mode 2005 the path keeps growing and is drawn whole
			// after commitStroke each time.
			if (mode == 2001) {
				strokePaint.setStyle(Paint.Style.STROKE);
				strokeCanvas.drawPath(strokePath, strokePaint);
				strokePath.reset();
				strokePath.moveTo((lastTouchX + x) / 2, (lastTouchY + y) / 2);
			} else if (mode == 2005) {
				userPaint.setStyle(Paint.Style.STROKE);
				commitStroke();
				userCanvas.drawPath(strokePath, userPaint);
			}
			lastTouchX = x;
			lastTouchY = y;
		} else {
			// A new stroke leaves a filled dot half the pen width in radius so a tap marks the
			// canvas; the continue branch sets the style back to STROKE.
			strokePath.moveTo(x, y);
			if (mode == 2001) {
				strokePaint.setStyle(Paint.Style.FILL);
				strokeCanvas.drawCircle(x, y, strokePaint.getStrokeWidth() / 2,
						strokePaint);
			} else if (mode == 2005) {
				userPaint.setStyle(Paint.Style.FILL);
				// The blend layer is reset at the start of each user stroke.
				brushPainter.resetBlendLayer();
				userCanvas.drawCircle(x, y, userPaint.getStrokeWidth() / 2,
						userPaint);
			}
			lastTouchX = x;
			lastTouchY = y;
			// This visibility tells dispatchTouchEvent that a stroke is open when the finger is
			// released.
			drawingPanel.setVisibility(View.VISIBLE);
		}
		canvasRenderer.redraw();
		drawingPanel.updateTouch((int) x, (int) y, screenX, screenY);
		// The calling thread pauses up to 25 milliseconds on the activity's monitor after each
		// point.
		synchronized (this) {
			try {
				this.wait(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
