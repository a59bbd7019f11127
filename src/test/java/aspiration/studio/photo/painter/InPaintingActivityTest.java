/*
 * Robolectric tests of the inpainting screen: loading and turning the photo, brush, eraser and
 * lasso marking, running the fill, saving and sharing, the back and exit dialogs, pinch zoom,
 * panning and double tap. open() launches with a photo and then emits surfaceChanged on the fake
 * holder, so the screen knows its surface size. touch() converts image coordinates to window
 * coordinates with the zoom controller's scale and half its offsets, so tests can name image
 * pixels directly. The mask is read from inPainter.getResult(): red where marked, 0 elsewhere. The
 * shared time field advances 50 ms per event, and tests add gaps to join or separate double taps.
 */
package aspiration.studio.photo.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InPaintingActivityTest {
	/**
	 * Fully opaque pure colours, so pixels loaded from the PNG compare exactly with getPixel.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00;
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * One event clock for the whole test. Each event moves it 50 ms forward, keeping event times
	 * increasing across strokes.
	 */
	private long time = SystemClock.uptimeMillis();

	/** A green PNG whose left (landscape) or top (portrait) eighth is red, with a white spot in its middle. */
	private Uri photo(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(GREEN);
		Paint p = new Paint();
		p.setColor(RED);
		// The red strip runs along the short side. At 320x240 it is 40 pixels wide and full height
		// on the left; at 240x320 it is full width and 40 pixels tall at the top. The white spot
		// has radius 5 at the centre.
		c.drawRect(0, 0, w > h ? w / 8 : w, w > h ? h : h / 8, p);
		p.setColor(Color.WHITE);
		c.drawCircle(w / 2, h / 2, 5, p);
		// The TemporaryFolder rule deletes the file after each test.
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Opens the photo as the home screen's InPaint button does; the surface gets its size. */
	private InPaintingActivity open(Uri uri) {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent intent = new Intent(Intent.ACTION_SEND, null, context, InPaintingActivity.class);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		InPaintingActivity activity = Robolectric.buildActivity(InPaintingActivity.class, intent).setup().get();
		SurfaceView s = activity.surfaceView;
		// The surface callback is fired by hand through the fake holder, using the view's laid-out
		// size, so the screen can size its drawing to the surface.
		shadowOf(s).getFakeSurfaceHolder().emitSurfaceChanged(0, s.getWidth(), s.getHeight());
		return activity;
	}

	private InPaintingActivity openLandscape() throws Exception {
		return open(photo(320, 240));
	}

	/** Sends a one-finger event at an image point, placed on screen as toImageCoords reads it back. */
	private void touch(InPaintingActivity a, int action, float x, float y) {
		int[] at = new int[2];
		a.surfaceView.getLocationInWindow(at);
		float scale = a.zoomController.getScale();
		// Example: image x = 60 at scale s with offset ox lands at at[0] + 60*s + ox/2. The offset
		// is halved because the preview moves the image by half the pan.
		MotionEvent e = MotionEvent.obtain(time, time += 50, action, at[0] + x * scale + a.zoomController.getOffsetX() / 2f,
				at[1] + y * scale + a.zoomController.getOffsetY() / 2f, 0);
		// The simple obtain() leaves the source unset, so it is set to the touchscreen explicitly.
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		a.dispatchTouchEvent(e);
	}

	/** A finger drawn through the image points {x0, y0, x1, y1, ...}. */
	private void stroke(InPaintingActivity a, float... points) {
		// A single point makes a down and an up at the same place, which is a tap or a dot. More
		// points add one move per point, and the up repeats the last point.
		touch(a, MotionEvent.ACTION_DOWN, points[0], points[1]);
		for (int i = 2; i < points.length; i += 2) {
			touch(a, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
		}
		touch(a, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
	}

	/** Two fingers on the surface, horizontally apart by the given spans. */
	private void pinch(InPaintingActivity a, float... spans) {
		int[] at = new int[2];
		a.surfaceView.getLocationInWindow(at);
		// The fingers are placed around the surface's centre in window coordinates, level with
		// each other.
		float cx = at[0] + a.surfaceView.getWidth() / 2f, cy = at[1] + a.surfaceView.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = cx - spans[i] / 2;
			coords[1].x = cx + spans[i] / 2;
			coords[0].y = coords[1].y = cy;
			// The first two-finger event puts down index 1, the last lifts it, and those between
			// are moves. With spans 100, 130 and 150, the fingers land 100 apart and lift 150
			// apart, a 1.5 ratio.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: i == spans.length - 1 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: MotionEvent.ACTION_MOVE;
			if (i == 0) {
				// Before the first two-finger event, a plain ACTION_DOWN puts the first finger
				// alone at the left point.
				a.dispatchTouchEvent(MotionEvent.obtain(time, time += 50, MotionEvent.ACTION_DOWN, coords[0].x, cy, 0));
			}
			a.dispatchTouchEvent(MotionEvent.obtain(time, time += 50, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
		// The final ACTION_UP lifts the remaining first finger at the left point of the last span.
		a.dispatchTouchEvent(MotionEvent.obtain(time, time += 50, MotionEvent.ACTION_UP, cx - spans[spans.length - 1] / 2, cy, 0));
	}

	private static int mask(InPaintingActivity a, int x, int y) {
		return a.inPainter.getResult().getPixel(x, y);
	}

	private static int backgroundOf(InPaintingActivity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	private static ViewGroup content(Dialog dialog) {
		// The first child of the content frame is the root of the dialog's own layout; tests pick
		// its buttons by index from there.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void press(AlertDialog dialog, int button) {
		// Idling after the click lets the listener's posted work and the dialog's dismissal
		// complete.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Bitmap saved(File file) {
		// A saved photo is named with 14 digits and a .jpg suffix, inside a folder named
		// PhotoPainter.
		assertTrue(file.getName().matches("PhotoPainter_\\d{14}\\.jpg"));
		assertEquals("PhotoPainter", file.getParentFile().getName());
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Back, then the exit dialog's Save; the one photo written. */
	private static Bitmap saveOnExit(InPaintingActivity a) {
		a.onBackPressed();
		// The exit dialog's neutral button saves. Exactly one file is then expected in the folder.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		File[] files = new File(Environment.getExternalStorageDirectory(), "PhotoPainter").listFiles();
		assertEquals(1, files.length);
		return saved(files[0]);
	}

	private static boolean isRed(int pixel) {
		// A loose red test, because JPEG compression shifts the saved colours away from pure red.
		return Color.red(pixel) > 200 && Color.green(pixel) < 60;
	}

	@Test
	public void opensTheLandscapePhotoTurnedToPortrait() throws Exception {
		InPaintingActivity a = openLandscape();
		assertFalse(a.isFinishing());
		// The screen opens in view mode, 2002.
		assertEquals(2002, a.mode);
		Bitmap shown = a.inPainter.getImage();
		// The 320x240 photo is shown as 240x320. Its red strip is now at the top, at (120, 10);
		// (120, 300) is green, and the white spot stays at the centre, (120, 160).
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
		// turned clockwise: the photo's red left edge is now its top
		assertEquals(RED, shown.getPixel(120, 10));
		assertEquals(GREEN, shown.getPixel(120, 300));
		assertEquals(Color.WHITE, shown.getPixel(120, 160));
	}

	@Test
	public void brushMarksDotsAndStrokesInRedAndTappingItAgainReturnsToViewing() throws Exception {
		InPaintingActivity a = openLandscape();
		a.btnBrush.performClick();
		assertEquals(2001, a.mode);
		// A one-point stroke marks a dot at (60, 100). The three-point line along y = 220 also
		// marks (100, 220) and (180, 220), between its points, while (120, 160) stays unmarked.
		stroke(a, 60, 100);
		stroke(a, 40, 220, 120, 220, 200, 220);
		assertEquals(RED, mask(a, 60, 100));
		assertEquals(RED, mask(a, 100, 220));
		assertEquals(RED, mask(a, 180, 220));
		assertEquals(0, mask(a, 120, 160));
		// Pressing brush again returns to view mode, where a tap leaves the mask unchanged.
		a.btnBrush.performClick();
		assertEquals(2002, a.mode);
		stroke(a, 120, 160);
		assertEquals(0, mask(a, 120, 160));
	}

	@Test
	public void eraserStrokesClearTheMarks() throws Exception {
		InPaintingActivity a = openLandscape();
		a.btnBrush.performClick();
		stroke(a, 40, 100, 200, 100);
		stroke(a, 40, 200, 200, 200);
		a.btnEraser.performClick();
		assertEquals(2004, a.mode);
		// The eraser pass along y = 100 clears that line, and the line at y = 200 stays red.
		stroke(a, 20, 100, 120, 100, 220, 100);
		assertEquals(0, mask(a, 120, 100));
		assertEquals(RED, mask(a, 120, 200));
	}

	@Test
	public void lassoIsLockedUntilLikedThenFillsTheOutlineWhenTheFingerLifts() throws Exception {
		InPaintingActivity a = openLandscape();
		// While locked, lasso stays in view mode and shows a dialog. The child at index 1 stores
		// liked = 1 in the "facebook" preferences, closes the dialog and opens a web page with
		// ACTION_VIEW.
		a.btnLasso.performClick();
		assertEquals(2002, a.mode);
		Dialog like = ShadowDialog.getLatestDialog();
		assertTrue(like.isShowing());
		content(like).getChildAt(1).performClick();
		assertFalse(like.isShowing());
		assertEquals(1, context.getSharedPreferences("facebook", 0).getInt("liked", 0));
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));

		a.btnLasso.performClick();
		assertEquals(2005, a.mode);
		// The outline traces the rectangle from (60, 60) to (180, 200). Once the finger lifts, its
		// inside, such as (120, 130), is filled, while (220, 260), outside it, stays clear.
		stroke(a, 60, 60, 180, 60, 180, 200, 60, 200);
		assertEquals(RED, mask(a, 120, 130));
		assertEquals(0, mask(a, 220, 260));
	}

	@Test
	public void lassoLockCancelClosesAndTheRatingPeriodOpensItWithoutLiking() throws Exception {
		InPaintingActivity a = openLandscape();
		a.btnLasso.performClick();
		Dialog like = ShadowDialog.getLatestDialog();
		// The child at index 2 closes the dialog without storing a like or starting anything.
		content(like).getChildAt(2).performClick();
		assertFalse(like.isShowing());
		assertEquals(2002, a.mode);
		assertEquals(0, context.getSharedPreferences("facebook", 0).getInt("liked", 0));
		assertNull(shadowOf(a).getNextStartedActivity());

		// With this first-launch time stored, a fresh screen opens lasso directly. The latest
		// dialog is still the earlier one, so no new dialog was shown.
		context.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", 1393238406000L).commit();
		a = openLandscape();
		a.btnLasso.performClick();
		assertEquals(2005, a.mode);
		assertTrue(ShadowDialog.getLatestDialog() == like);
	}

	@Test
	public void runFillsTheMarkedAreaFromItsSurroundingsAndClearsTheMask() throws Exception {
		InPaintingActivity a = openLandscape();
		a.btnBrush.performClick();
		stroke(a, 120, 160);
		assertEquals(RED, mask(a, 120, 160));
		// Run shows a progress dialog. The loop polls for up to 600 x 50 ms = 30 s, idling the
		// main looper each time so that completion work posted to it can run.
		a.btnRun.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(context.getString(Strings.processingMessage),
				((TextView) progress.findViewById(Ids.progressMessage)).getText().toString());
		for (int i = 0; i < 600 && progress.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(progress.isShowing());
		assertEquals(2002, a.mode);
		assertEquals(0, mask(a, 120, 160));
		// Before the run, the white spot covered (120, 160) and (124, 160), which is inside its
		// radius of 5. Both are now green, taken from the surroundings.
		assertEquals(GREEN, a.inPainter.getImage().getPixel(120, 160));
		assertEquals(GREEN, a.inPainter.getImage().getPixel(124, 160));
	}

	@Test
	public void saveDialogBringsBackThePhotoAsLoadedOrSavesAndShares() throws Exception {
		InPaintingActivity a = openLandscape();
		a.btnBrush.performClick();
		stroke(a, 60, 100);
		// The shown image is blackened directly. The positive button then has to bring back the
		// photo as loaded, with its white centre, and clear the mask.
		new Canvas(a.inPainter.getImage()).drawColor(Color.BLACK);
		a.btnSave.performClick();
		assertEquals(2002, a.mode);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(Color.WHITE, a.inPainter.getImage().getPixel(120, 160));
		assertEquals(0, mask(a, 60, 100));

		// with a file where the folder goes, nothing is written, said or shared
		File blocker = new File(Environment.getExternalStorageDirectory(), "PhotoPainter");
		// As in the collage test, a plain file at the folder's path blocks the save, so the share
		// path writes nothing, shows no toast and starts no chooser.
		assertTrue(blocker.createNewFile());
		a.btnSave.performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(blocker.delete());

		a.btnSave.performClick();
		// With the folder free, the negative button saves and shares a file-scheme JPEG stream.
		// Its width of 320 shows it was turned back to landscape.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals("Made with Photo Painter", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		assertEquals(320, saved(new File(stream.getPath())).getWidth());
	}

	@Test
	public void backFromBrushViewsAndFromEraserOrLassoAlsoAsksToExit() throws Exception {
		InPaintingActivity a = openLandscape();
		// Back from brush returns to view mode without a dialog. Back from eraser also returns to
		// view mode and opens the exit dialog.
		a.btnBrush.performClick();
		a.onBackPressed();
		assertEquals(2002, a.mode);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.btnEraser.performClick();
		a.onBackPressed();
		assertEquals(2002, a.mode);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		press(exit, DialogInterface.BUTTON_NEGATIVE);

		// Storing liked = 1 unlocks lasso without the dialog. Back from lasso returns to view mode
		// and shows the same exit dialog instance again.
		context.getSharedPreferences("facebook", 0).edit().putInt("liked", 1).commit();
		a.btnLasso.performClick();
		assertEquals(2005, a.mode);
		a.onBackPressed();
		assertEquals(2002, a.mode);
		assertTrue(exit.isShowing());
	}

	@Test
	public void backInViewingAsksToExitCancelStaysSaveWritesTheLandscapePhotoExitFinishes() throws Exception {
		InPaintingActivity a = openLandscape();
		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog and keeps the activity running.
		press(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());

		Bitmap photo = saveOnExit(a);
		// turned back to landscape: red on the left again
		assertEquals(320, photo.getWidth());
		assertEquals(240, photo.getHeight());
		// Back in landscape, the red strip is on the left again, at (10, 120), and not at (300,
		// 120).
		assertTrue(isRed(photo.getPixel(10, 120)));
		assertFalse(isRed(photo.getPixel(300, 120)));
		assertEquals(context.getString(Strings.savedMessage), ShadowToast.getTextOfLatestToast());
		// After the save, a further dialog that is not an AlertDialog is showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		a.onBackPressed();
		// The positive button exits and finishes the activity.
		press(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void pinchZoomsAndADragPansTheZoomedPhoto() throws Exception {
		InPaintingActivity a = openLandscape();
		// Spans going from 100 to 150 give a zoom ratio of 1.5, and pinching is off again once the
		// fingers lift.
		pinch(a, 100, 130, 150);
		assertEquals(1.5f, a.zoomController.getZoomRatio(), 0.02f);
		assertFalse(a.pinching);
		int[] before = pan(a);
		// touch() recomputes the screen points from the current zoom for each event. Dragging
		// toward smaller image x and y lowers both pan values.
		touch(a, MotionEvent.ACTION_DOWN, 120, 160);
		touch(a, MotionEvent.ACTION_MOVE, 100, 140);
		touch(a, MotionEvent.ACTION_MOVE, 80, 120);
		touch(a, MotionEvent.ACTION_UP, 80, 120);
		int[] after = pan(a);
		assertTrue(after[0] < before[0]);
		assertTrue(after[1] < before[1]);
	}

	private static int[] pan(InPaintingActivity a) throws Exception {
		// panX and panY are private fields of the zoom controller's superclass, read by
		// reflection.
		Class<?> preview = a.zoomController.getClass().getSuperclass();
		Field x = preview.getDeclaredField("panX"), y = preview.getDeclaredField("panY");
		x.setAccessible(true);
		y.setAccessible(true);
		return new int[] { x.getInt(a.zoomController), y.getInt(a.zoomController) };
	}

	@Test
	public void doubleTapZoomsInAndWhenZoomedBackToFit() throws Exception {
		InPaintingActivity a = openLandscape();
		// Each stroke here is a tap. With 100 ms added, the second tap comes soon enough to count
		// as a double tap and zooms in to 2x. The 1000 ms gap starts a new pair, and that double
		// tap, now zoomed, returns to fit.
		stroke(a, 60, 80);
		time += 100;
		stroke(a, 60, 80);
		assertEquals(2f, a.zoomController.getZoomRatio(), 0.001f);
		time += 1000;
		stroke(a, 60, 80);
		time += 100;
		stroke(a, 60, 80);
		assertFalse(a.zoomController.isZoomed());
	}

	@Test
	public void toolButtonsToggleTheirModeAndOnlyTheActiveToolIsHighlighted() throws Exception {
		InPaintingActivity a = openLandscape();
		// Highlight colours come from resources. Only the active tool's button has the selected
		// colour, and pressing the active tool again returns to view mode.
		int selected = context.getResources().getColor(ColorIds.selectedButton);
		int normal = context.getResources().getColor(ColorIds.normalButton);
		a.btnBrush.performClick();
		assertEquals(selected, backgroundOf(a, Ids.brushButton));
		a.btnEraser.performClick();
		assertEquals(2004, a.mode);
		assertEquals(normal, backgroundOf(a, Ids.brushButton));
		assertEquals(selected, backgroundOf(a, Ids.eraserButton));
		a.btnEraser.performClick();
		assertEquals(2002, a.mode);
		assertEquals(normal, backgroundOf(a, Ids.eraserButton));
	}

	@Test
	public void aPortraitPhotoIsNeitherTurnedOnLoadNorOnSave() throws Exception {
		// A 240x320 photo is already portrait: its red strip is at the top both when loaded and
		// when saved, and the saved width stays 240.
		InPaintingActivity a = open(photo(240, 320));
		assertEquals(RED, a.inPainter.getImage().getPixel(120, 10));
		Bitmap photo = saveOnExit(a);
		assertEquals(240, photo.getWidth());
		assertTrue(isRed(photo.getPixel(120, 10)));
		assertFalse(isRed(photo.getPixel(120, 300)));
	}
}
