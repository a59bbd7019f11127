package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * <p>The listener that dismisses a popup dialog</p>
 *
 */
final class DismissOnClickListener implements OnClickListener {
	
	/**
	 * <p>The reference to the popup dialog</p>
	 */
	private final Dialog dialog;
	
	/**
	 * <p>This is the constructor for the click listener</p>
	 * 
	 * @param d the popup dialog to dismiss
	 */
	DismissOnClickListener(final Dialog d) {
		dialog = d;
	}
	
	/**
	 * <p>Dismiss the dialog</p>
	 * 
	 * @param view the view that trigger this event
	 */
	@Override
	public final void onClick(final View view) {
		// Dismiss does not fire the dialog's cancel listener.
		dialog.dismiss();
	}
}
