/*
 * Robolectric tests of the help screen: the picture it shows, its View, Close and Never show
 * buttons, and the cases in which it closes itself at once. The screen keeps its state in the
 * "apprater" preferences, and the tests both write to that file and read from it. open() launches
 * a fresh activity for each check, so an installed package or a stored time takes effect from the
 * next launch.
 */
package aspiration.studio.photo.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * These are the preferences the screen writes "dontshowadvagain" to and reads
	 * "date_firstlaunch" from.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);

	/** Started as HelpOpenListener starts it. */
	private HelpActivity open() {
		return Robolectric.buildActivity(HelpActivity.class, new Intent(context, HelpActivity.class)).setup().get();
	}

	private static void click(HelpActivity activity, String label) {
		// The buttons are in the second child of helpImage's parent. Each button whose label
		// matches is clicked, so a missing label clicks nothing.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.helpImage.getParent()).getChildAt(1);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			if (button.getText().toString().equals(label)) {
				button.performClick();
			}
		}
	}

	@Test
	public void showsTheHelpPictureAndViewOpensTheAppsMarketPage() {
		HelpActivity activity = open();
		assertFalse(activity.isFinishing());
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(Ids.helpImageViewId)).getDrawable()).getBitmap();
		// decoded by the screen itself (RGB_565), not the layout's source
		assertEquals(Bitmap.Config.RGB_565, shown.getConfig());
		assertEquals(240, shown.getWidth());
		click(activity, "View");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=aspiration.studio.photo.painter.full", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeCloses() {
		HelpActivity activity = open();
		click(activity, "Close");
		assertTrue(activity.isFinishing());
		// Close finishes the screen without storing the never-show answer.
		assertFalse(prefs.contains("dontshowadvagain"));
	}

	@Test
	public void neverStoresTheAnswerAndCloses() {
		HelpActivity activity = open();
		click(activity, "Never show");
		assertTrue(prefs.getBoolean("dontshowadvagain", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closesItselfWhenACheckedPackageIsInstalledOrTheFirstLaunchIsInsideThePeriods() {
		PackageInfo info = new PackageInfo();
		// While this package is installed the screen finishes right after start; once it is
		// removed, the screen stays open.
		info.packageName = "com.imediapp.appgratis";
		shadowOf(context.getPackageManager()).installPackage(info);
		assertTrue(open().isFinishing());
		shadowOf(context.getPackageManager()).deletePackage(info.packageName);
		assertFalse(open().isFinishing());

		// With this first-launch time stored, the screen again finishes at once.
		prefs.edit().putLong("date_firstlaunch", 1381000000000L).commit();
		assertTrue(open().isFinishing());
	}
}
