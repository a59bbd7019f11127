package aspiration.studio.photo.painter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a user opens it (the manifest's launcher entry) and writes
 * the window it shows to target/app-window.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the activity the manifest marks as the launcher, the same one a user's tap
		// would open.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume; visible attaches the window so the decor view is
		// laid out with a real size.
		Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
		View window = activity.getWindow().getDecorView();
		// createBitmap refuses a zero width or height, so this needs the laid-out window.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist.
		File file = new File("target", "app-window.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + main.getSimpleName() + "; its window is in " + file.getAbsolutePath());
	}
}
