package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * <p>The click listener that stores a launch count of -2 and dismisses
 * the popup dialog</p>
 *
 */
final class LaunchCountResetListener implements View.OnClickListener {
	
	/**
	 * <p>The editor object used to record the number of application
	 * launches</p>
	 */
	private final SharedPreferences.Editor editor;
	
	/**
	 * <p>The reference to the popup dialog</p>
	 */
	private final Dialog dialog;
	
	/**
	 * <p>This is the constructor for the click listener</p>
	 * 
	 * @param editor the shared preference editor used to record the launch count
	 * @param dialog the popup dialog to dismiss
	 */
	LaunchCountResetListener(final SharedPreferences.Editor editor, final Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}
	
	/**
	 * <p>Store the launch count, if an editor is given, and dismiss the dialog</p>
	 * 
	 * @param view the view that trigger this event
	 */
	@Override
	public final void onClick(final View view) {
		if (editor != null) {
			// The value -2 is written as a long, so readers must use getLong for this key.
			editor.putLong("launch_count", -2);
			// commit writes synchronously on the UI thread before the dialog closes.
			editor.commit();
		}
		dialog.dismiss();
	}
}
