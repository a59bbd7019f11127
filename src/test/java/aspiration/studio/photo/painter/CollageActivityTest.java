/*
 * Robolectric tests of the collage screen, driven through its buttons, dialogs and synthetic touch
 * events on paintView. Results are checked by rendering paintView into a bitmap and measuring the
 * pixels of one exact colour. Before each test, open() adds an accelerometer and launches the
 * screen with one blue photo. touch() follows every event with a frame(), and find() turns a frame
 * into a pixel count, a centroid and an extent. Dialog checks idle the main looper first, so that
 * posted dialog work has run before anything is read from the shadows.
 */
package aspiration.studio.photo.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollageActivityTest {
	/**
	 * The application context; photos are written to its cache directory, which the collage then
	 * reads back through file Uris.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private CollageActivity activity;

	/** A 100x50 photo of one colour, written as PNG; it shows at scale 0.6 centred on (50, 25). */
	private Uri photo(String name, int color) throws Exception {
		// A single flat colour lets find() pick out exactly this photo's pixels by exact match,
		// and PNG keeps that colour lossless through the write and the decode.
		Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context.getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Opens the collage as the home screen does after its Collage button's picker. */
	@Before
	public void open() throws Exception {
		// An accelerometer is registered with the shadow sensor manager before the activity is
		// built, so the screen starts with that sensor present.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent intent = new Intent(Intent.ACTION_SEND, null, context, CollageActivity.class);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, photo("blue", Color.BLUE));
		// setup() takes the activity through create, start and resume and makes it visible, so
		// paintView is laid out and has a size before frame() draws it.
		activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
	}

	/**
	 * xy holds one x,y pair per finger, and finger i gets pointer id i. For example,
	 * touch(ACTION_MOVE, 135, 185, 185, 215) sends two pointers. An odd trailing value is dropped
	 * by the integer division.
	 */
	private void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The down time and the event time are both the current uptime, so every event looks like
		// it has just started.
		long now = SystemClock.uptimeMillis();
		// The event goes straight to paintView rather than through the activity, so only the
		// view's own touch handling sees it.
		activity.paintView.dispatchTouchEvent(
				MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Drawing after each event mirrors a device, where a frame is drawn between touch events,
		// so any state that is set while drawing is up to date before the next event.
		frame();
	}

	/** The collage as drawn; a frame follows every touch event as on a device. */
	private Bitmap frame() {
		// The shot takes paintView's laid-out size, and ARGB_8888 keeps the colours exact for the
		// equality test in find().
		View view = activity.paintView;
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Count, centre and bounds of the drawn pixels of one colour. */
	private float[] find(int color) {
		Bitmap shot = frame();
		// The bounds start at sentinels (1e9 for the minima, -1 for the maxima), so the first
		// matching pixel sets all four of them.
		float n = 0, sx = 0, sy = 0, left = 1e9f, top = 1e9f, right = -1, bottom = -1;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if (shot.getPixel(x, y) == color) {
					n++;
					sx += x;
					sy += y;
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// Returns {count, mean x, mean y, right-left, bottom-top}. The extents leave out the +1,
		// so a 60-pixel-wide block gives 59. With no match, the centre is 0/0 = NaN, so callers
		// test the count alone in that case.
		return new float[] { n, sx / n, sy / n, right - left, bottom - top };
	}

	private AlertDialog latestAlert() {
		// Idling runs the posted work that shows the dialog; without it, the latest alert could
		// still be the previous one, or null.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		// Idling after the click lets the dialog's dismissal and its listener's effects finish
		// before the test asserts.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void addPicked(Uri picked) {
		// The add button starts an activity for a result, wrapping an ACTION_GET_CONTENT picker in
		// EXTRA_INTENT. The test checks the inner action and then answers RESULT_OK with the
		// picked Uri as its data, as a picker would.
		activity.addButton.performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	private static int background(View view) {
		// This assumes the background is a plain ColorDrawable; any other drawable makes the cast
		// fail.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void opensThePhotoAndAddAddsThePickedPhoto() throws Exception {
		// A 100x50 photo at scale 0.6 covers 60x30 = 1800 pixels, hence 1800 with a margin of 200
		// for edge pixels.
		assertEquals(1, activity.paintView.bitmapCount());
		assertEquals(1800, find(Color.BLUE)[0], 200);
		addPicked(photo("green", Color.GREEN));
		assertEquals(2, activity.paintView.bitmapCount());
		// More than 1500 green pixels show that the added photo is visible, and not hidden under
		// the blue one.
		assertTrue(find(Color.GREEN)[0] > 1500);
	}

	@Test
	public void addStopsAtSixPhotosWithTheMaximumMessage() throws Exception {
		// Five picks plus the photo the screen opened with make six, the limit.
		for (int i = 0; i < 5; i++) {
			addPicked(photo("green", Color.GREEN));
		}
		assertEquals(6, activity.paintView.bitmapCount());
		activity.addButton.performClick();
		// At the limit no picker is started, and the count stays at six.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(6, activity.paintView.bitmapCount());
		assertEquals("The collage holds at most six photos.", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void moveModeDragsScalesTurnsAndRaisesPhotos() throws Exception {
		// one finger drags the photo from (50, 25) to (160, 200)
		touch(MotionEvent.ACTION_DOWN, 50, 25);
		// The centroid follows the finger from (50, 25) to (160, 200), within 2 pixels.
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 200);
		touch(MotionEvent.ACTION_UP, 160, 200);
		float[] blue = find(Color.BLUE);
		assertEquals(160, blue[1], 2);
		assertEquals(200, blue[2], 2);
		// The photo is still wider than it is tall, so a one-finger drag neither turns nor
		// rescales it.
		assertTrue(blue[3] > blue[4]);
		// two fingers around its centre spread to twice their distance and turn by 90 degrees
		touch(MotionEvent.ACTION_DOWN, 140, 200);
		// The index 1 shifted into the action bits marks the second finger going down at (180,
		// 200). The fingers start 40 apart, level, on either side of the centre (160, 200).
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 140, 200, 180, 200);
		// Halfway step: the fingers are about 58 apart at about 31 degrees. The last step puts
		// them vertically at (160, 160) and (160, 240), which is 80 apart (twice 40) and 90
		// degrees from the start.
		touch(MotionEvent.ACTION_MOVE, 135, 185, 185, 215);
		touch(MotionEvent.ACTION_MOVE, 160, 160, 160, 240);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 160, 160, 240);
		touch(MotionEvent.ACTION_UP, 160, 160);
		float[] turned = find(Color.BLUE);
		// Doubling the scale quadruples the area, so the ratio of pixel counts is about 4.
		assertEquals(4, turned[0] / blue[0], 0.4);
		assertEquals(160, turned[1], 2);
		// After a quarter turn the photo is taller than it is wide.
		assertTrue(turned[4] > turned[3]);
		// lifted near a right angle, it is drawn snapped at once, as it is when next selected
		@SuppressWarnings("unchecked")
		List<Float> rotations = (List<Float>) PaintingActivityTest.field(activity.paintView, "bitmapRotations");
		rotations.set(0, (float) (Math.PI / 2 + 0.08));
		// A tap lifts the finger with that angle in place, and the shot right after it is compared
		// with the shot taken while the photo is selected again. Equal extents within 1 pixel show
		// the snapped angle is drawn immediately.
		tap(160, 200);
		float[] snapped = find(Color.BLUE);
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		float[] selected = find(Color.BLUE);
		touch(MotionEvent.ACTION_UP, 160, 200);
		assertEquals(selected[3], snapped[3], 1);
		assertEquals(selected[4], snapped[4], 1);

		// a tap on the photo under a newer one brings it to the top
		addPicked(photo("green", Color.GREEN));
		// The new green photo, 60x30 at (50, 25), is dragged to (150, 200), where it overlaps the
		// enlarged, upright blue one.
		touch(MotionEvent.ACTION_DOWN, 50, 25);
		touch(MotionEvent.ACTION_MOVE, 150, 200);
		touch(MotionEvent.ACTION_UP, 150, 200);
		float green = find(Color.GREEN)[0];
		// (160, 150) lies above the green photo's rows (about 185 to 215) but inside the blue
		// photo. The tap selects only the blue photo, which then covers part of the green, so the
		// green count drops by more than 500.
		tap(160, 150);
		assertTrue(find(Color.GREEN)[0] < green - 500);
	}

	/** The picker's current colour panel draws the colour as its dot. */
	private static void assertPanelShows(Dialog picker, int color) {
		View panel = picker.findViewById(Ids.currentColorPanel);
		Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// The panel gets an explicit 40x40 layout so that draw() produces pixels, and (20, 20) is
		// the centre of its dot.
		panel.layout(0, 0, 40, 40);
		panel.draw(new Canvas(shown));
		assertEquals(color, shown.getPixel(20, 20));
	}

	@Test
	public void tapOnEmptySpaceSetsThePickedBackgroundColour() {
		// (300, 300) is far from the blue photo, which covers about 20 to 80 by 10 to 40, so the
		// tap hits empty space and opens the simple colour picker.
		tap(300, 300);
		ColorPickerSimpleDialog picker = (ColorPickerSimpleDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// onColorChanged is called directly, standing in for the picker's colour control. Clicking
		// the current-colour panel then confirms the choice and closes the picker.
		picker.onColorChanged(Color.RED);
		assertPanelShows(picker, Color.RED);
		picker.findViewById(Ids.currentColorPanel).performClick();
		assertFalse(picker.isShowing());
		assertEquals(Color.RED, background(activity.paintView));
	}

	@Test
	public void deleteModeAsksAndDeletesOrKeepsTheTappedPhoto() {
		activity.deleteButton.performClick();
		tap(50, 25);
		AlertDialog ask = latestAlert();
		assertEquals("Delete this photo?", shadowOf(ask).getMessage());
		// The negative button keeps the photo. The second tap, confirmed with the positive button,
		// deletes it.
		click(ask, Dialog.BUTTON_NEGATIVE);
		assertEquals(1, activity.paintView.bitmapCount());
		tap(50, 25);
		click(latestAlert(), Dialog.BUTTON_POSITIVE);
		assertEquals(0, activity.paintView.bitmapCount());
	}

	@Test
	public void deleteTogglesTheModeAndMoveReturnsToIt() {
		// Toggling delete twice returns to move mode. After that, pressing delete and then move
		// also leaves delete mode, so the final tap on the photo opens no prompt.
		int selected = context.getResources().getColor(ColorIds.selectedButton);
		int unselected = context.getResources().getColor(ColorIds.normalButton);
		assertEquals(selected, background(activity.moveButton));
		assertEquals(unselected, background(activity.deleteButton));
		activity.deleteButton.performClick();
		assertEquals(selected, background(activity.deleteButton));
		assertEquals(unselected, background(activity.moveButton));
		activity.deleteButton.performClick();
		assertEquals(selected, background(activity.moveButton));
		activity.deleteButton.performClick();
		activity.moveButton.performClick();
		assertEquals(unselected, background(activity.deleteButton));
		tap(50, 25);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * activity.textInput is set while the text dialog is open; the cancel case below checks that
	 * it is null afterwards. The text is typed after the looper has run, so the field already
	 * exists.
	 */
	private AlertDialog textDialog(String text) {
		activity.textButton.performClick();
		AlertDialog dialog = latestAlert();
		activity.textInput.setText(text);
		return dialog;
	}

	@Test
	public void textTakesThePickedColourOrCancelAddsNothing() {
		AlertDialog dialog = textDialog("WWWW");
		// The neutral button opens the full ColorPickerDialog on top of the text dialog. Once a
		// colour is confirmed, the text dialog is still showing and its input shows the new
		// colour.
		click(dialog, Dialog.BUTTON_NEUTRAL);
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		picker.onColorChanged(Color.RED);
		assertPanelShows(picker, Color.RED);
		picker.findViewById(Ids.currentColorPanel).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(Color.RED, activity.textInput.getCurrentTextColor());
		click(dialog, Dialog.BUTTON_POSITIVE);
		assertEquals(1, activity.paintView.textCount());
		// "WWWW" is made of wide glyphs, so the red text yields well over 100 red pixels.
		assertTrue(find(Color.RED)[0] > 100);

		click(textDialog("lost"), Dialog.BUTTON_NEGATIVE);
		assertEquals(1, activity.paintView.textCount());
		// Cancelling adds no text and leaves textInput null.
		assertNull(activity.textInput);
	}

	@Test
	public void textStopsAtTenWithTheLimitMessage() {
		// Ten texts are accepted. The eleventh is refused with the limit message, and the count
		// stays at ten.
		for (int i = 0; i < 10; i++) {
			click(textDialog("t" + i), Dialog.BUTTON_POSITIVE);
		}
		assertEquals(10, activity.paintView.textCount());
		click(textDialog("eleventh"), Dialog.BUTTON_POSITIVE);
		assertEquals(10, activity.paintView.textCount());
		assertEquals("The collage holds at most ten texts.", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void deletingATextAboveAPhotoRemovesThatText() {
		// textColor is set directly instead of going through the picker, so the texts are red and
		// then green, with green added last.
		activity.textColor = Color.RED;
		click(textDialog("WWWW"), Dialog.BUTTON_POSITIVE);
		activity.textColor = Color.GREEN;
		click(textDialog("WWWW"), Dialog.BUTTON_POSITIVE);
		activity.deleteButton.performClick();
		// The tap at (40, 14) lies over the photo and over both texts. The prompt names a text,
		// and the one removed is the green text, added last; the red text and the photo remain.
		tap(40, 14);
		AlertDialog ask = latestAlert();
		assertEquals("Delete this text?", shadowOf(ask).getMessage());
		click(ask, Dialog.BUTTON_POSITIVE);
		assertEquals(1, activity.paintView.textCount());
		assertEquals(1, activity.paintView.bitmapCount());
		assertEquals(0, find(Color.GREEN)[0], 0);
		assertTrue(find(Color.RED)[0] > 100);
	}

	@Test
	public void saveWritesTheJpegAndShareSendsIt() throws Exception {
		// with a file where the folder goes, nothing is written, said or shared
		File blocker = new File(Environment.getExternalStorageDirectory(), "PhotoPainter");
		// createNewFile returns true only when nothing existed at that path, so this also checks
		// that the folder has not been made yet.
		assertTrue(blocker.createNewFile());
		activity.saveButton.performClick();
		// The negative button is the save-and-share choice; with a plain file blocking the folder,
		// no toast appears and no share is started.
		click(latestAlert(), Dialog.BUTTON_NEGATIVE);
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(blocker.delete());

		activity.saveButton.performClick();
		// The positive button saves only. That writes one JPEG named with 14 digits, shows the
		// toast and then the rating dialog.
		click(latestAlert(), Dialog.BUTTON_POSITIVE);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "PhotoPainter").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("PhotoPainter_\\d{14}\\.jpg"));
		Bitmap written = BitmapFactory.decodeFile(saved[0].getPath());
		// The JPEG is as wide as paintView, so it holds the collage as drawn on screen.
		assertEquals(activity.paintView.getWidth(), written.getWidth());
		assertEquals("Image saved in PhotoPainter", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(Strings.rateTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		activity.saveButton.performClick();
		// With the folder present, the negative button saves again and starts a chooser. The
		// chooser wraps an ACTION_SEND whose stream is the first saved file's Uri.
		click(latestAlert(), Dialog.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Made with Photo Painter. Full version: market://details?id=aspiration.studio.photo.painter.full",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksAndOnlyYesFinishes() {
		// Back only asks. The negative answer keeps the activity; the positive one finishes it.
		activity.onBackPressed();
		click(latestAlert(), Dialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		click(latestAlert(), Dialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
