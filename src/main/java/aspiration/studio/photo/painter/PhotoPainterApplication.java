/*
 * Application subclass whose start-up work is only to log its class name.
 */
package aspiration.studio.photo.painter;

import android.app.Application;
import android.util.Log;

public class PhotoPainterApplication extends Application {
	@Override
	public void onCreate() {
		Log.i("MobilePainterApplication", "Instantiated new "	+ this.getClass());
	}
}
