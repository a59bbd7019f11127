package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * <p>The listener that records the like and opens the facebook page</p>
 *
 */
final class LikeOnClickListener implements OnClickListener {
	
	/**
	 * <p>The context of the application</p>
	 */
	private final Context context;
	
	/**
	 * <p>A reference to the popup dialog</p>
	 */
	private final Dialog dialog;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param c the context of the application
	 * @param d the dialog object
	 */
	LikeOnClickListener(final Context c, final Dialog d) {
		context = c;
		dialog = d;
	}
	
	/**
	 * <p>Launch action to like facebook page</p>
	 * 
	 * @param view the view that trigger this event
	 */
	@Override
	public final void onClick(final View view) {
		SharedPreferences preferences = context.getSharedPreferences("facebook", 0);
		Editor editor = preferences.edit();
		// commit stores the like flag synchronously before the browser is opened.
		editor.putInt("liked", 1);
		editor.commit();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
		    "https://www.facebook.com/SampleApps"));
		// startActivity with an ACTION_VIEW intent throws if no app can open the link, and the
		// dialog then stays open.
		context.startActivity(intent);
		dialog.dismiss();
	}
}
