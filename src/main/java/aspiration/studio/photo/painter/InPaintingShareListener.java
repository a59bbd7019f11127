package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The share button listener used in the
 * in-painting mode</p>
 *
 */
final class InPaintingShareListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the in-painting mode</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the in-painting mode
	 */
	InPaintingShareListener(final InPaintingActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Save and share the image, then cancel the dialog</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id the command id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		// Sharing runs first, so the dialog stays open until shareImage returns, and is not
		// cancelled if that throws.
		activity.shareImage();
		dialog.cancel();
	}
}
