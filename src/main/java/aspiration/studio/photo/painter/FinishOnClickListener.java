package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The dialog listener that finishes the collage activity</p>
 *
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	FinishOnClickListener(final CollageActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Finish the collage activity</p>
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
