package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The finish operation listener used in
 * the in-painting mode</p>
 *
 */
final class InPaintingFinishListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the in-painting mode</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the in-painting mode
	 */
	InPaintingFinishListener(final InPaintingActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Finish the in-painting activity</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id the command id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		// The dialog is not dismissed here; finishing the activity ends it along with its windows.
		activity.finish();
	}
}
