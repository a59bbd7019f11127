package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The save operation listener used in the
 * in-painting mode</p>
 *
 */
final class InPaintingSaveListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the in-painting mode</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the in-painting mode
	 */
	InPaintingSaveListener(final InPaintingActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Run the activity's save action and cancel the dialog</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id the command id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		// The save action runs before the dialog is cancelled.
		activity.saveImage();
		dialog.cancel();
	}
}
