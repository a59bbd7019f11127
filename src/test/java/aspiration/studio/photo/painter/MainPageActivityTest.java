/*
 * Robolectric tests of the home screen, each launching MainPageActivity through the package's
 * launch intent and checking the views, dialogs, toasts, started intents and shared preferences
 * that follow. What a launch shows depends on the "hinter" and "apprater" preference files, which
 * the helpers seed before setup. Picker and camera results are fed back through the shadow
 * activity's receiveResult, and the camera path also passes through ImageScanListener on a
 * background thread, so tests idle the main looper before asserting. Robolectric gives each test
 * fresh preferences, so a plain launch is a first launch.
 */
package aspiration.studio.photo.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
	/**
	 * Application context, used both to resolve the launch intent and to seed the preference files
	 * the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the home screen as the launcher does, through the manifest's MAIN / LAUNCHER entry. */
	private MainPageActivity launch() {
		// Resolving the launcher intent, rather than naming the class, also ties the test to the
		// manifest entry that starts this screen.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start, resume and makes the window visible, so dialogs the activity
		// shows while starting are already on screen when this returns.
		return Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
	}

	/**
	 * Launches as a returning user: with "firsttime" set, the hint dialog stays away and the ad is
	 * created (see laterLaunchesCreateAndLoadTheAd).
	 */
	private MainPageActivity launchAgain() {
		// commit() writes synchronously, so the flag is stored before the activity reads it during
		// setup.
		context.getSharedPreferences("hinter", 0).edit().putBoolean("firsttime", true).commit();
		return launch();
	}

	/**
	 * Seeds the stored first-launch time in milliseconds; the tests pass a value that places the
	 * launch inside the period where the help prompt is added.
	 */
	private void firstLaunchAt(long time) {
		context.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", time).commit();
	}

	@Test
	public void opensWithTheAppNameInItsFontAndSixButtons() {
		MainPageActivity activity = launch();
		TextView name = activity.findViewById(Ids.appNameText);
		assertEquals("Photo Painter", name.getText().toString());
		// The title must use the very typeface the cache hands out for that asset path.
		assertEquals(TypefaceCache.getTypeface(activity, "fonts/bira.ttf"), name.getTypeface());
		// All six home buttons must be visible, whatever preferences were seeded.
		for (int id : new int[] { Ids.cameraButton, Ids.paintButton, Ids.inPaintButton, Ids.collageButton,
				Ids.facebookButton, Ids.developerButton }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	/** The hint dialog's vertical list: its text, then the rate button, then the close button. */
	private static ViewGroup hintContent(Dialog hint) {
		// The dialog's content frame holds one child, the layout it was given; tests index that
		// layout's children, 1 for rate and 2 for close. The rate prompt uses the same order.
		return (ViewGroup) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void firstLaunchShowsTheHintOnceAndItsSecondButtonClosesIt() {
		launch();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		// The hint is a plain Dialog: no AlertDialog was shown on this launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		hintContent(hint).getChildAt(2).performClick();
		assertFalse(hint.isShowing());

		// A second launch in the same test must show no new dialog, so the shown count stays at
		// one because the first launch recorded the hint.
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void hintRateButtonOpensTheMarketPageAndClosesTheHint() {
		MainPageActivity activity = launch();
		Dialog hint = ShadowDialog.getLatestDialog();
		hintContent(hint).getChildAt(1).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=aspiration.studio.photo.painter", market.getDataString());
		assertFalse(hint.isShowing());
		// Unlike the rate prompt's own rate button, the hint's rate button does not set
		// "dontshowagain".
		assertFalse(context.getSharedPreferences("apprater", 0).contains("dontshowagain"));
	}

	@Test
	public void firstLaunchInsideTheDatesAddsTheHelpPromptAndLaterLaunchesShowNoAd() {
		firstLaunchAt(1381000000000L);
		MainPageActivity activity = launch();
		// With the seeded first-launch time, launching adds an AlertDialog that offers help.
		android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// AlertDialog button clicks reach their listener through a posted message, so the looper
		// must run before the started activity can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Inside the same period, a later launch still creates no interstitial ad.
		assertNull(launch().interstitialAd);
	}

	@Test
	public void laterLaunchesCreateAndLoadTheAd() {
		assertNotNull(launchAgain().interstitialAd);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void pickerButtonsOpenThePickedPhotoInTheirEditors() {
		MainPageActivity activity = launchAgain();
		// The file is never written; the test expects the activity only to forward the Uri.
		Uri photo = Uri.fromFile(new File(context.getCacheDir(), "photo.jpg"));
		int[] buttons = { Ids.paintButton, Ids.inPaintButton, Ids.collageButton };
		// Request codes and editors are listed in the same order as the buttons.
		int[] codes = { 1889, 1891, 1892 };
		Class<?>[] editors = { PaintingActivity.class, InPaintingActivity.class, CollageActivity.class };
		for (int i = 0; i < 3; i++) {
			activity.findViewById(buttons[i]).performClick();
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(codes[i], request.requestCode);
			// The started intent is a chooser that wraps the actual GET_CONTENT pick.
			Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals("image/*", pick.getType());
			// Passing the request's own intent makes Robolectric deliver the result with that
			// request's code.
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
			Intent editor = shadowOf(activity).getNextStartedActivity();
			assertEquals(editors[i].getName(), editor.getComponent().getClassName());
			assertEquals(photo, editor.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void cameraWritesTheTempFileThenScansItAndOpensThePainter() throws Exception {
		MainPageActivity activity = launchAgain();
		activity.findViewById(Ids.cameraButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1890, request.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// The camera writes to a fixed temporary file in external storage, named by EXTRA_OUTPUT.
		File temp = new File(Environment.getExternalStorageDirectory(), "photopaintertmp.jpg");
		assertEquals(Uri.fromFile(temp), request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// A null data intent is enough, since the picture is already in the temporary file.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		// An OK result hands the temporary file's path to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(temp.getPath()));
		// The paint button stays unclickable until the scan reports back, which blocks a second
		// pick in the meantime.
		assertFalse(activity.paintButton.isClickable());
		// the system reports the finished scan on a background thread, first without a Uri
		scan(activity, temp, null);
		assertEquals("Load image failed, Uri not found!", ShadowToast.getTextOfLatestToast());
		// A scan without a Uri shows the failure toast and re-enables the button.
		assertTrue(activity.paintButton.isClickable());
		Uri scanned = Uri.parse("content://media/external/images/media/7");
		scan(activity, temp, scanned);
		assertTrue(activity.paintButton.isClickable());
		Intent painter = shadowOf(activity).getNextStartedActivity();
		assertEquals(PaintingActivity.class.getName(), painter.getComponent().getClassName());
		// The painter gets the scanned content Uri, not the temporary file's Uri.
		assertEquals(scanned, painter.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Calls the listener on its own thread as the system does, waits for it, then runs the main
	 * looper so work the listener posted to the UI thread is done before the caller asserts.
	 */
	private void scan(MainPageActivity activity, File temp, Uri uri) throws InterruptedException {
		Thread scanner = new Thread(() -> new ImageScanListener(activity).onScanCompleted(temp.getPath(), uri));
		scanner.start();
		scanner.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookAndDeveloperButtonsOpenTheirPages() {
		MainPageActivity activity = launchAgain();
		activity.findViewById(Ids.facebookButton).performClick();
		assertEquals("https://www.facebook.com/ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(Ids.developerButton).performClick();
		// Only the prefix of the developer page is fixed here.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer"));
	}

	@Test
	public void anOkResultWithoutAUsableUriShowsTheFailureToast() {
		MainPageActivity activity = launchAgain();
		activity.findViewById(Ids.paintButton).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled result shows no toast.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());
		activity.findViewById(Ids.paintButton).performClick();
		request = shadowOf(activity).getNextStartedActivityForResult();
		// Uri.EMPTY counts as no usable Uri, the same as a missing one.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.EMPTY));
		assertEquals("Load image failed, Uri not found!", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees only the toast of the second case.
		ShadowToast.reset();
		// a result that carries no Uri at all
		activity.findViewById(Ids.inPaintButton).performClick();
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Load image failed, Uri not found!", ShadowToast.getTextOfLatestToast());
		// only the three pickers were started, no editor
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		}
	}

	@Test
	public void ratePromptCountsLaunchesAndItsButtonsStoreTheAnswer() {
		MainPageActivity activity = launchAgain();
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		// Four calls leave the launch count at 3 and show the prompt.
		for (int i = 0; i < 4; i++) {
			RatePrompt.showRatePrompt(activity);
		}
		assertEquals(3, prefs.getLong("launch_count", 0));
		hintContent(ShadowDialog.getLatestDialog()).getChildAt(2).performClick();
		// The close button sets the count to -2, so the prompt waits for more launches before it
		// returns.
		assertEquals(-2, prefs.getLong("launch_count", 0));
		int shown = ShadowDialog.getShownDialogs().size();
		RatePrompt.showRatePrompt(activity);
		// The very next call shows no dialog, since the count is still below the point where the
		// prompt appears.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		prefs.edit().putLong("launch_count", 0).commit();
		RatePrompt.showRatePrompt(activity);
		Dialog rate = ShadowDialog.getLatestDialog();
		hintContent(rate).getChildAt(1).performClick();
		assertFalse(rate.isShowing());
		assertEquals("market://details?id=aspiration.studio.photo.painter",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// The rate button stores "dontshowagain", and afterwards no call shows a new prompt.
		assertTrue(prefs.getBoolean("dontshowagain", false));
		RatePrompt.showRatePrompt(activity);
		assertEquals(rate, ShadowDialog.getLatestDialog());
	}
}
