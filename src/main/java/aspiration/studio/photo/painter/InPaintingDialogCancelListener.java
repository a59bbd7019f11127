package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The cancel operation listener used in the
 * in-painting mode</p>
 *
 */
final class InPaintingDialogCancelListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the in-painting mode</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the in-painting mode
	 */
	InPaintingDialogCancelListener(final InPaintingActivity a) {
		// The dialog to close comes with each click, so this listener works for whichever dialog
		// it is set on.
		activity = a;
	}
	
	/**
	 * <p>Cancel the dialog that triggered this event</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id the command id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		 // cancel also fires any cancel listener on the dialog, unlike a plain dismiss.
		 dialog.cancel();
	}
}
