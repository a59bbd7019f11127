package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The generic apply button listener used in the make
 * collage mode</p>
 *
 */
final class ApplyOnClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	ApplyOnClickListener(final CollageActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Run the activity's apply action and cancel the dialog</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		// The apply action runs before the dialog is cancelled, so it still runs while the dialog
		// is showing.
		activity.saveDrawing();
		// cancel also fires any cancel listener set on this dialog.
		dialog.cancel();
	}
}
