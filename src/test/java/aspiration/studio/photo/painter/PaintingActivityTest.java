/*
 * Robolectric tests of the painter screen. Each test opens PaintingActivity with an ACTION_SEND
 * intent carrying a PNG written to the cache folder, reports a 120x160 surface to the renderer,
 * then drives it through button clicks, grid picks, seek-bar callbacks and touch events dispatched
 * through the window. Painting runs on a worker thread, so waitForPainting polls the main looper
 * and the latest toast until the worker is done, and the @After method wakes and stops that worker
 * so it does not outlive the test. The "hinter", "styles", "apprater" and "facebook" preference
 * files carry hint counters, stored styles and unlock state between calls, and field() reads the
 * renderer's private state by reflection.
 */
package aspiration.studio.photo.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import aspiration.studio.photo.painter.obj.BrushSettings;
import aspiration.studio.photo.painter.ui.IconGridAdapter;
import aspiration.studio.photo.painter.ui.ImageAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaintingActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can drive pause, resume, stop and destroy on the same activity.
	 */
	private ActivityController<PaintingActivity> controller;
	/**
	 * Set by open and read by every helper and by stopWorker; a test that opens several times only
	 * tracks the last activity.
	 */
	private PaintingActivity activity;
	/**
	 * Event clock for synthetic touches. Each helper moves it forward, so separate gestures are
	 * 1000 ms apart and are never read as one double tap, while doubleTap keeps its second tap 100
	 * ms after the first.
	 */
	private long eventTime = SystemClock.uptimeMillis();

	/**
	 * The shadow sensor manager starts with no sensors. Adding an accelerometer lets the
	 * activity's orientation listener register, which
	 * thresholdAndDensityAreStoredOnPauseAndRestored checks.
	 */
	@Before
	public void addAccelerometer() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Clears running and puts the mode back to 2002, then wakes a worker waiting on the activity's
	 * monitor so it can see that and end. notifyAll must hold that monitor. The sleep and idle let
	 * it exit and flush any UI work it posted.
	 */
	@After
	public void stopWorker() throws InterruptedException {
		if (activity != null) {
			activity.running = false;
			activity.mode = 2002;
			synchronized (activity) {
				activity.notifyAll();
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A photo w x h: the left half red, the right half white. */
	private Uri writePhoto(int w, int h) throws Exception {
		// PNG is lossless, so the exact RED and WHITE set here can be compared exactly after
		// loading.
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		for (int x = 0; x < w / 2; x++) {
			for (int y = 0; y < h; y++) {
				photo.setPixel(x, y, Color.RED);
			}
		}
		// The size is in the file name, so photos of different sizes in one test do not overwrite
		// each other.
		File file = new File(context.getCacheDir(), "photo" + w + "x" + h + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Opens the painter as the home screen's Paint button does, on a 160x120 landscape photo. */
	private PaintingActivity open(boolean welcomed) throws Exception {
		return open(writePhoto(160, 120), welcomed);
	}

	private PaintingActivity open(Uri photo, boolean welcomed) {
		// Marks the painter welcome as already seen, so no welcome dialog covers the screen.
		if (welcomed) {
			context.getSharedPreferences("hinter", 0).edit().putBoolean("firsttime_painting", true).commit();
		}
		// Same intent shape the home screen sends: ACTION_SEND with the photo Uri in EXTRA_STREAM.
		Intent intent = new Intent(Intent.ACTION_SEND, null, context, PaintingActivity.class);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, photo);
		controller = Robolectric.buildActivity(PaintingActivity.class, intent).setup();
		activity = controller.get();
		// the system reports the surface's size: the 120x160 picture fills it at scale 1
		activity.canvasRenderer.surfaceChanged(activity.surfaceView.getHolder(), PixelFormat.RGBA_8888, 120, 160);
		return activity;
	}

	/**
	 * Seeds the first-launch time that unlocks the locked styles, such as grid positions 6 and 7.
	 */
	private void unlock() {
		context.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", 1381000000000L).commit();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void pick(GridView grid, int position) {
		assertEquals(View.VISIBLE, grid.getVisibility());
		grid.performItemClick(null, position, position);
	}

	private void slide(SeekBar bar, int progress) {
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** Sends a touch at (x, y) on the surface through the activity's window. */
	private void send(MotionEvent event) {
		int[] origin = new int[2];
		// Events go to the window, so offsetting by the surface's position makes (x, y) land on
		// those surface coordinates.
		activity.surfaceView.getLocationInWindow(origin);
		event.offsetLocation(origin[0], origin[1]);
		activity.dispatchTouchEvent(event);
		// obtain() takes events from a pool, so each one is returned once dispatched.
		event.recycle();
	}

	private void send(int action, long downTime, float x, float y) {
		send(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
	}

	/** One finger down on the first point, moved through the others and lifted on the last. */
	private void drag(float... xy) {
		// Moves are 20 ms apart, so a 40-pixel step is fast enough to count as a fling in the
		// tests that swipe.
		eventTime += 1000;
		long down = eventTime;
		send(MotionEvent.ACTION_DOWN, down, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			eventTime += 20;
			send(MotionEvent.ACTION_MOVE, down, xy[i], xy[i + 1]);
		}
		send(MotionEvent.ACTION_UP, down, xy[xy.length - 2], xy[xy.length - 1]);
	}

	private void tap(float x, float y) {
		eventTime += 1000;
		long down = eventTime;
		send(MotionEvent.ACTION_DOWN, down, x, y);
		eventTime += 30;
		send(MotionEvent.ACTION_UP, down, x, y);
	}

	private void doubleTap(float x, float y) {
		tap(x, y);
		eventTime += 100;
		long down = eventTime;
		// The second press comes 100 ms after the first release, inside the platform's double-tap
		// timeout.
		send(MotionEvent.ACTION_DOWN, down, x, y);
		eventTime += 30;
		send(MotionEvent.ACTION_UP, down, x, y);
	}

	/** Lets the worker thread paint until it has stopped and the UI thread has shown it. */
	private boolean waitForPainting() throws InterruptedException {
		// The worker is done only when the mode is back to 2002 and the last toast is the finished
		// message. Checking both avoids passing on a mode change whose toast has not yet been
		// posted.
		String stopped = context.getString(Strings.finishedMessage);
		boolean progressShown = false;
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Running the main looper lets the worker's posted toasts and UI updates take effect.
			shadowOf(Looper.getMainLooper()).idle();
			String text = ShadowToast.getTextOfLatestToast();
			// Any progress toast seen while waiting makes the method return true.
			progressShown |= text != null && text.startsWith(context.getString(Strings.progressMessage));
			if (activity.mode == 2002 && stopped.equals(text)) {
				return progressShown;
			}
		}
		throw new AssertionError("painting did not stop");
	}

	/** The live threads inside the run method of the named class, the newest last. */
	private static List<Thread> threadsIn(String className) {
		List<Thread> found = new ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.stream(stack).anyMatch(call -> call.getClassName().equals(className) && call.getMethodName().equals("run"))) {
				found.add(thread);
			}
		});
		found.sort(Comparator.comparingLong(Thread::getId));
		return found;
	}

	/**
	 * Walks up the class chain until some class declares the field. A name no class declares ends
	 * in a NullPointerException once the walk goes past Object.
	 */
	static Object field(Object target, String name) throws Exception {
		Class<?> type = target.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	private static ViewGroup content(Dialog dialog) {
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * A tolerance of 11 per channel absorbs JPEG loss in saved pictures.
	 */
	private static boolean near(int color, int r, int g, int b) {
		return Math.abs(Color.red(color) - r) < 12 && Math.abs(Color.green(color) - g) < 12
				&& Math.abs(Color.blue(color) - b) < 12;
	}

	private static File savedFile() {
		// The export folder must hold exactly one file, named PhotoPainter_ followed by 14 digits
		// and .jpg.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "PhotoPainter").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("PhotoPainter_\\d{14}\\.jpg"));
		return saved[0];
	}

	// Jobs

	@Test
	public void opensTheLandscapePhotoTurnedToPortraitAndWelcomesOnce() throws Exception {
		// The 160x120 landscape photo loads as 120x160 portrait, with its red left half ending up
		// on top: (60,20) is red, (60,140) is white.
		open(false);
		assertEquals(120, activity.sourceBitmap.getWidth());
		assertEquals(160, activity.sourceBitmap.getHeight());
		assertEquals(Color.RED, activity.paintBitmap.getPixel(60, 20));
		assertEquals(Color.WHITE, activity.paintBitmap.getPixel(60, 140));
		// The renderer draws the very bitmap that painting changes, not a copy.
		assertSame(activity.paintBitmap, field(activity.canvasRenderer, "image"));
		assertEquals(2002, activity.mode);

		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertEquals(context.getString(Strings.welcomeTitle), shadowOf(welcome).getTitle().toString());
		// Child 1 of the welcome opens help and closes the dialog.
		content(welcome).getChildAt(1).performClick();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(welcome.isShowing());

		open(false);
		// A later open shows no welcome; clearing "hinter" brings it back.
		assertSame(welcome, ShadowDialog.getLatestDialog());
		context.getSharedPreferences("hinter", 0).edit().clear().commit();
		open(false);
		Dialog again = ShadowDialog.getLatestDialog();
		// Child 2 closes the welcome without starting anything.
		content(again).getChildAt(2).performClick();
		assertFalse(again.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a large photo is reduced, the same through a content Uri that has no file path
		Uri large = writePhoto(1600, 1200);
		open(large, true);
		// The 1600x1200 photo loads with a height below 1600; the same photo read through a
		// content Uri must give the same height.
		int reduced = activity.sourceBitmap.getHeight();
		assertTrue(reduced < 1600);
		Uri picked = Uri.parse("content://media/external/images/media/8");
		byte[] bytes = Files.readAllBytes(new File(large.getPath()).toPath());
		// The shadow content resolver serves the file's bytes for a Uri that has no file path.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		open(picked, true);
		assertEquals(reduced, activity.sourceBitmap.getHeight());

		// each surface the system creates and destroys again leaves no drawing thread behind
		SurfaceHolder holder = activity.surfaceView.getHolder();
		for (int i = 0; i < 5; i++) {
			activity.canvasRenderer.surfaceCreated(holder);
			activity.canvasRenderer.surfaceDestroyed(holder);
		}
		// Gives ended drawing threads time to leave their run method before their stacks are
		// searched.
		Thread.sleep(100);
		assertTrue(threadsIn("aspiration.studio.photo.painter.ui.PreviewAbstract").isEmpty());
	}

	@Test
	public void styleGridConfiguresTheBrushAndItsSeekBarSetsTheDensity() throws Exception {
		open(true);
		click(Ids.styleButton);
		// The style button opens a grid of nine brush styles with mode 2006.
		assertEquals(2006, activity.mode);
		assertTrue(activity.frameGrid.getAdapter() instanceof IconGridAdapter);
		assertEquals(9, activity.frameGrid.getAdapter().getCount());
		slide(activity.brushSizeSeekBar, activity.brushSizeSeekBar.getMax());
		// The full seek bar reads as density 36.
		assertEquals("Brush density 36", ShadowToast.getTextOfLatestToast());

		pick(activity.frameGrid, 3);
		assertSame(BrushSettings.PRESET_MEDIUM_EDGE, activity.brushStyle);
		// Picking position 3 sets its preset and moves to mode 2004, where a tap on the picture
		// starts painting.
		assertEquals(2004, activity.mode);
		// the photo shows under the brush borders while the user picks a region to paint
		assertSame(activity.brushPainter.getEdgeLayer(), field(activity.canvasRenderer, "ghost"));
		assertEquals(View.GONE, activity.frameGrid.getVisibility());
		// The picked position is remembered under "styleview".
		assertEquals(3, context.getSharedPreferences("hinter", 0).getInt("styleview", 0));
	}

	@Test
	public void modeGridFollowsTheThresholdAndAPickGoesToPreview() throws Exception {
		open(true);
		click(Ids.modeButton);
		assertEquals(2007, activity.mode);
		ImageAdapter adapter = (ImageAdapter) activity.filterGrid.getAdapter();
		assertEquals(6, adapter.getCount());
		// Builds the first cell once to keep its preview bitmap for comparison.
		ImageView cell = (ImageView) adapter.getView(0, null, activity.filterGrid);
		Bitmap before = ((BitmapDrawable) cell.getDrawable()).getBitmap();

		slide(activity.brushSizeSeekBar, 20);
		// The toast shows the progress plus one: progress 20 reads as threshold 21.
		assertEquals("Threshold 21", ShadowToast.getTextOfLatestToast());
		// Handing the old cell back as convertView must refresh its preview for the new threshold.
		adapter.getView(0, cell, activity.filterGrid);
		Bitmap after = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		assertFalse(before.sameAs(after));

		pick(activity.filterGrid, 2);
		// Position 2 sets modeCode 1003, moves to mode 2004 and is remembered under "gridview".
		assertEquals(1003, activity.modeCode);
		assertEquals(2004, activity.mode);
		assertEquals(2, context.getSharedPreferences("hinter", 0).getInt("gridview", 0));
	}

	@Test
	public void aTapInPreviewPaintsThePhotoOnTheWorkerThread() throws Exception {
		open(true);
		click(Ids.styleButton);
		pick(activity.frameGrid, 4);
		Bitmap before = activity.paintBitmap.copy(Bitmap.Config.ARGB_8888, false);
		tap(60, 50);
		// A tap in mode 2004 switches to 2003 at once; the painting itself finishes on the worker.
		assertEquals(2003, activity.mode);
		assertTrue("progress toasts", waitForPainting());
		assertFalse(before.sameAs(activity.paintBitmap));
		// Pointillist at the stored density of 12 paints dabs that show the red half; at the
		// painter's own default of 4 it leaves 1-pixel dots on white
		int red = 0;
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 160; y++) {
				red += near(activity.paintBitmap.getPixel(x, y), 255, 0, 0) ? 1 : 0;
			}
		}
		// 1000 of the 9600 pixels in the red top half, out of 19200 in all.
		assertTrue("red pixels: " + red, red > 1000);
		assertTrue(activity.modeButton.isHighlighted());
	}

	@Test
	public void brushBordersConfineTheNextPaintingToTheirRegion() throws Exception {
		open(true);
		// The brush button gives mode 2001 and opens the colour swatch dialog.
		click(Ids.brushButton);
		assertEquals(2001, activity.mode);
		Dialog swatch = ShadowDialog.getLatestDialog();
		assertTrue(swatch instanceof ColorSwatchDialog);
		SeekBar size = swatch.findViewById(Ids.sizeSeekBar);
		shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 4, true);
		// Picking the green panel sets the border colour and closes the dialog.
		swatch.findViewById(Ids.greenColorPanel).performClick();
		assertFalse(swatch.isShowing());
		// Traces a closed square from (20,20) to (100,100).
		drag(20, 20, 100, 20, 100, 100, 20, 100, 20, 20);
		Bitmap edges = activity.brushPainter.getEdgeLayer();
		assertEquals(Color.GREEN, edges.getPixel(60, 20));
		// The stroke is green on the edge layer, and the enclosed inside is marked in blue.
		assertEquals(Color.BLUE, edges.getPixel(60, 60));
		// the borders are drawn over the photo as the renderer's translucent layer
		assertSame(edges, field(activity.canvasRenderer, "ghost"));

		// Back leaves brush mode, keeping the borders for the next painting.
		activity.onBackPressed();
		click(Ids.styleButton);
		pick(activity.frameGrid, 0);
		Bitmap before = activity.paintBitmap.copy(Bitmap.Config.ARGB_8888, false);
		tap(60, 50);
		waitForPainting();
		int changedInside = 0;
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 160; y++) {
				// Pixels within 10 of the border line are checked neither way; outside that band
				// nothing may change, and inside it over 100 pixels must.
				boolean inside = x >= 24 && x <= 96 && y >= 24 && y <= 96;
				boolean outside = x < 14 || x > 106 || y < 14 || y > 106;
				boolean changed = before.getPixel(x, y) != activity.paintBitmap.getPixel(x, y);
				if (outside) {
					assertFalse("changed at " + x + "," + y, changed);
				} else if (inside && changed) {
					changedInside++;
				}
			}
		}
		assertTrue(changedInside > 100);
	}

	@Test
	public void likeUnlocksFreeDrawingInTheStoredColourAndWidth() throws Exception {
		open(true);
		click(Ids.likeButton);
		Dialog like = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(Strings.likeTitle), shadowOf(like).getTitle().toString());
		// Child 2 of the like dialog only closes it; free drawing stays locked and the mode stays
		// 2002.
		content(like).getChildAt(2).performClick();
		assertFalse(like.isShowing());
		assertEquals(2002, activity.mode);
		click(Ids.likeButton);
		like = ShadowDialog.getLatestDialog();
		content(like).getChildAt(1).performClick();
		// Child 1 stores "liked" as 1 and opens the page, so the next click on the button goes
		// straight to drawing.
		assertEquals(1, context.getSharedPreferences("facebook", 0).getInt("liked", 0));
		assertEquals("https://www.facebook.com/ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());

		click(Ids.likeButton);
		// Once liked, the button opens the colour and size picker with mode 2005.
		assertEquals(2005, activity.mode);
		ColorPickerSizeDialog picker = (ColorPickerSizeDialog) ShadowDialog.getLatestDialog();
		picker.onColorChanged(Color.BLUE);
		SeekBar size = picker.findViewById(Ids.sizeSeekBar);
		shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 6, true);
		picker.findViewById(Ids.currentColorPanel).performClick();
		assertFalse(picker.isShowing());
		// Confirming with the current colour panel stores the colour under "usercolor" and closes
		// the picker.
		assertEquals(Color.BLUE, context.getSharedPreferences("styles", 0).getInt("usercolor", 0));

		drag(20, 40, 60, 40, 100, 40);
		assertEquals(Color.BLUE, activity.paintBitmap.getPixel(60, 40));
		assertEquals(Color.BLUE, activity.paintBitmap.getPixel(60, 42));
		// A horizontal stroke at y=40 with size 6 covers y=42 but not y=46, where the photo's red
		// remains.
		assertEquals(Color.RED, activity.paintBitmap.getPixel(60, 46));
		// Each free stroke adds one to "draw_count".
		assertEquals(1, context.getSharedPreferences("hinter", 0).getInt("draw_count", 0));
	}

	@Test
	public void exportWritesTheLandscapeJpegAndShowsTheRatePrompt() throws Exception {
		open(true);
		click(Ids.saveOptionButton);
		assertEquals(2008, activity.mode);
		click(Ids.exportButton);
		// Export turns the portrait painting back to 160x120 landscape, the red half on the left
		// again.
		Bitmap saved = BitmapFactory.decodeFile(savedFile().getPath());
		assertEquals(160, saved.getWidth());
		assertEquals(120, saved.getHeight());
		assertTrue(near(saved.getPixel(40, 60), 255, 0, 0));
		assertTrue(near(saved.getPixel(120, 60), 255, 255, 255));
		assertEquals(context.getString(Strings.imageSaved), ShadowToast.getTextOfLatestToast());
		// A finished export is followed by the rate prompt.
		assertEquals(context.getString(Strings.rateTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void shareSavesAndSendsTheFileThroughAChooser() throws Exception {
		open(true);
		click(Ids.saveOptionButton);
		// with a file where the folder goes, nothing is written, said or shared
		File blocker = new File(Environment.getExternalStorageDirectory(), "PhotoPainter");
		assertTrue(blocker.createNewFile());
		ShadowToast.reset();
		click(Ids.shareButton);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(blocker.delete());
		click(Ids.shareButton);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream is the one file just saved, and the text carries the market link.
		assertEquals(Uri.fromFile(savedFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Painted with Photo Painter: market://details?id=aspiration.studio.photo.painter",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void frameAndTextureSeekBarsChangeThePreviewAndTheSavedPicture() throws Exception {
		open(true);
		click(Ids.saveOptionButton);
		slide(activity.frameSeekBar, 1);
		assertEquals("Frame 1", ShadowToast.getTextOfLatestToast());
		slide(activity.renderSeekBar, 3);
		assertEquals("Linen texture", ShadowToast.getTextOfLatestToast());
		// the preview lays the frame over the picture and darkens it with the texture
		assertEquals(Color.rgb(93, 64, 55), ((Bitmap) field(activity.canvasRenderer, "overlay")).getPixel(2, 2));
		assertEquals(Color.rgb(236, 239, 241), ((Bitmap) field(activity.canvasRenderer, "darkenLayer")).getPixel(2, 2));
		SharedPreferences styles = context.getSharedPreferences("styles", 0);
		// Both seek-bar choices are stored at once in "styles".
		assertEquals(1, styles.getInt("frame_style", 0));
		assertEquals(3, styles.getInt("render_style", 0));

		click(Ids.exportButton);
		Bitmap saved = BitmapFactory.decodeFile(savedFile().getPath());
		// the frame's border, and the red and white halves darkened by the texture (236, 239, 241)
		assertTrue(near(saved.getPixel(2, 2), 93, 64, 55));
		// The saved colours match multiplying each channel by texture/255: red (255,0,0) gives
		// (236,0,0), white gives the texture's own (236,239,241).
		assertTrue(near(saved.getPixel(40, 60), 236, 0, 0));
		assertTrue(near(saved.getPixel(120, 60), 236, 239, 241));
	}

	@Test
	public void backLeavesAModeStopsPaintingOrAsksBeforeLeaving() throws Exception {
		open(true);
		click(Ids.styleButton);
		// Back in a grid mode only closes the grid and returns to 2002.
		activity.onBackPressed();
		assertEquals(2002, activity.mode);
		assertEquals(View.GONE, activity.frameGrid.getVisibility());

		click(Ids.styleButton);
		pick(activity.frameGrid, 0);
		tap(60, 50);
		// Back during painting stops it and returns to 2002.
		activity.onBackPressed();
		assertEquals(2002, activity.mode);
		Thread.sleep(100);
		Bitmap kept = activity.paintBitmap.copy(Bitmap.Config.ARGB_8888, false);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Over 1.5 seconds, with UI work flushed, the painting must not change, so the worker
		// really stopped.
		assertTrue(kept.sameAs(activity.paintBitmap));
		assertEquals(2002, activity.mode);

		// With no mode left to close, back asks with an AlertDialog.
		activity.onBackPressed();
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		back.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// Button clicks reach their listeners through posted messages, so the looper runs before
		// each check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(back.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		back.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(back.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// Only the positive button finishes the activity; negative and neutral just close the
		// dialog.
		back.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pinchZoomsThePreviewUpToTwice() throws Exception {
		open(true);
		// a corner zoomed by double tap and fitted back leaves no pan for the pinch to start from
		doubleTap(30, 40);
		doubleTap(30, 40);
		eventTime += 1000;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		float[][] spans = { { 45, 75 }, { 30, 90 }, { 30, 90 } };
		// The pointer index shift marks the second finger, index 1, as the one going down and up.
		int[] actions = { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		long down = eventTime;
		send(MotionEvent.ACTION_DOWN, down, 45, 80);
		// The two fingers go from 30 apart (45 to 75) to 60 apart (30 to 90), doubling the span,
		// which the assertion reads as a ratio of 2.
		for (int i = 0; i < 3; i++) {
			MotionEvent.PointerCoords[] points = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			for (int p = 0; p < 2; p++) {
				points[p].x = spans[i][p];
				points[p].y = 80;
			}
			eventTime += 20;
			send(MotionEvent.obtain(down, eventTime, actions[i], 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		send(MotionEvent.ACTION_UP, down, 30, 80);
		assertEquals(2f, activity.canvasRenderer.getZoomRatio(), 0.001f);
		assertEquals(0, field(activity.canvasRenderer, "panX"));
		assertEquals(0, field(activity.canvasRenderer, "panY"));
	}

	// Rules

	@Test
	public void viewingGesturesZoomAndStepTheFrameAndTextureCountingTheirHints() throws Exception {
		open(true);
		doubleTap(60, 80);
		// A double tap zooms in, and a second one fits the picture back.
		assertTrue(activity.canvasRenderer.isZoomed());
		doubleTap(60, 80);
		assertFalse(activity.canvasRenderer.isZoomed());
		// on a surface taller than the doubled picture, the zoomed picture stays centred up and down
		activity.canvasRenderer.surfaceChanged(activity.surfaceView.getHolder(), PixelFormat.RGBA_8888, 120, 400);
		doubleTap(60, 100);
		assertEquals(0, field(activity.canvasRenderer, "panY"));
		doubleTap(60, 100);
		// the flings step from the styles the seek bars set: Frame 1 and Linen
		click(Ids.saveOptionButton);
		slide(activity.frameSeekBar, 1);
		slide(activity.renderSeekBar, 3);
		// The second click closes the save options, so the drags below act as flings on the
		// picture.
		click(Ids.saveOptionButton);
		drag(100, 80, 60, 80, 20, 80);
		drag(100, 80, 60, 80, 20, 80);
		drag(20, 80, 60, 80, 100, 80);
		// Two right-to-left flings, one left-to-right and one upward fling leave frame 2 and
		// texture 0.
		drag(60, 140, 60, 100, 60, 60);
		SharedPreferences styles = context.getSharedPreferences("styles", 0);
		assertEquals(2, styles.getInt("frame_style", 0));
		assertEquals(0, styles.getInt("render_style", -1));
		assertNotNull(field(activity.canvasRenderer, "overlay"));
		SharedPreferences hints = context.getSharedPreferences("hinter", 0);
		// Four double taps leave "zoom_count" at 2.
		assertEquals(2, hints.getInt("zoom_count", 0));
		assertEquals(2, hints.getInt("swipe_count1", 0));
		assertEquals(1, hints.getInt("swipe_count2", 0));
	}

	@Test
	public void hintsFollowTheTutorialOrder() throws Exception {
		open(true);
		// With no counters set, the style button is highlighted first.
		assertTrue(activity.styleButton.isHighlighted());
		SharedPreferences.Editor hints = context.getSharedPreferences("hinter", 0).edit();
		hints.putInt("paintsytle_count", 1).putInt("paintmode_count", 1).putInt("brush_count", 1).commit();
		int[] expected = { Strings.hintZoom, Strings.hintSwipe, Strings.hintSwipeSecond };
		String[] counters = { "zoom_count", "swipe_count1", "swipe_count2" };
		int[] values = { 2, 2, 1 };
		for (int i = 0; i < 3; i++) {
			// Each refresh shows the first hint whose counter is still short; raising it to 2, 2
			// or 1 moves on to the next.
			activity.refreshUi();
			assertEquals(View.VISIBLE, activity.hintView.getVisibility());
			assertEquals(context.getString(expected[i]), activity.hintView.getText().toString());
			hints.putInt(counters[i], values[i]).commit();
		}
		activity.refreshUi();
		assertEquals(View.GONE, activity.hintView.getVisibility());
		// Once all three are done the hint hides and the save button is highlighted.
		assertTrue(activity.saveOptionButton.isHighlighted());

		click(Ids.styleButton);
		pick(activity.frameGrid, 0);
		assertEquals(context.getString(Strings.hintPaintRegion), activity.hintView.getText().toString());
		tap(60, 50);
		assertEquals(1, context.getSharedPreferences("hinter", 0).getInt("paintregion_count", 0));
		// The tap counts the region hint as seen, but the start-of-painting hint stays unseen.
		assertEquals(0, context.getSharedPreferences("hinter", 0).getInt("paintstart_count", 0));
	}

	@Test
	public void buttonsToggleTheirModesAndStopPainting() throws Exception {
		open(true);
		int[] buttons = { Ids.styleButton, Ids.modeButton, Ids.saveOptionButton };
		int[] modes = { 2006, 2007, 2008 };
		for (int i = 0; i < 3; i++) {
			click(buttons[i]);
			assertEquals(modes[i], activity.mode);
			// A second click on the same button leaves its mode and returns to 2002.
			click(buttons[i]);
			assertEquals(2002, activity.mode);
		}
		click(Ids.styleButton);
		pick(activity.frameGrid, 0);
		tap(60, 50);
		assertEquals(2003, activity.mode);
		// During painting (2003) the mode button still opens its grid.
		click(Ids.modeButton);
		assertEquals(2007, activity.mode);
	}

	@Test
	public void lockedStylesOpenTheMarketUntilTheDateCheckUnlocksThem() throws Exception {
		open(true);
		click(Ids.styleButton);
		pick(activity.frameGrid, 6);
		// Locked position 6 leaves the mode at 2002 and shows the locked-style dialog.
		assertEquals(2002, activity.mode);
		Dialog locked = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(Strings.lockedStyleTitle), shadowOf(locked).getTitle().toString());
		// Child 1 opens the full version's market page and closes the dialog; child 2 only closes
		// it.
		content(locked).getChildAt(1).performClick();
		assertEquals("market://details?id=aspiration.studio.photo.painter.full",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(locked.isShowing());
		click(Ids.styleButton);
		pick(activity.frameGrid, 7);
		locked = ShadowDialog.getLatestDialog();
		content(locked).getChildAt(2).performClick();
		assertFalse(locked.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		unlock();
		click(Ids.styleButton);
		pick(activity.frameGrid, 6);
		// After unlock, position 6 sets its preset and moves to 2004.
		assertSame(BrushSettings.PRESET_BROAD_WASH, activity.brushStyle);
		assertEquals(2004, activity.mode);
		click(Ids.styleButton);
		pick(activity.frameGrid, 8);
		// Position 8 clears the brush style yet still moves to 2004.
		assertNull(activity.brushStyle);
		assertEquals(2004, activity.mode);
	}

	@Test
	public void thresholdAndDensityAreStoredOnPauseAndRestored() throws Exception {
		open(true);
		click(Ids.modeButton);
		slide(activity.brushSizeSeekBar, 9);
		click(Ids.styleButton);
		// The shared seek bar now sets the density: progress 3.
		slide(activity.brushSizeSeekBar, 3);
		// after a quick pause and resume only the new worker runs: the earlier one ends
		List<Thread> workers = threadsIn(PaintingActivity.class.getName());
		Thread first = workers.get(workers.size() - 1);
		controller.pause().resume();
		first.join(3000);
		// The pause and resume started a new worker, and the older one must end within 3 seconds.
		assertFalse(first.isAlive());
		controller.pause();
		SharedPreferences styles = context.getSharedPreferences("styles", 0);
		// Progress 9 is stored as threshold 10 and density progress 3 as 8, and reopening sets the
		// seek bar back to 9.
		assertEquals(10, styles.getInt("filter_threshold", 0));
		assertEquals(8, styles.getInt("brush_scale", 0));
		// leaving the screen also stops its orientation sensing
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		controller.stop().destroy();
		// Destroying the activity unregisters its sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		open(true);
		assertEquals(9, activity.brushSizeSeekBar.getProgress());
	}

	@Test
	public void aPortraitPhotoIsNeitherTurnedOnLoadNorOnSave() throws Exception {
		// A photo already 120x160 is loaded and saved at that size with red left, with no turning
		// on either side.
		open(writePhoto(120, 160), true);
		assertEquals(120, activity.sourceBitmap.getWidth());
		assertEquals(Color.RED, activity.paintBitmap.getPixel(20, 80));
		click(Ids.saveOptionButton);
		click(Ids.exportButton);
		Bitmap saved = BitmapFactory.decodeFile(savedFile().getPath());
		assertEquals(120, saved.getWidth());
		assertEquals(160, saved.getHeight());
		assertTrue(near(saved.getPixel(20, 80), 255, 0, 0));
	}
}
