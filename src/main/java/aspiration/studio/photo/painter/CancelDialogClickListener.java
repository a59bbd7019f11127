package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The cancel listener used in the collage tool</p>
 *
 */
final class CancelDialogClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	CancelDialogClickListener(final CollageActivity a) {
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
