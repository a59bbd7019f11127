package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The listener used in the collage making mode
 * to listen for the cancellation of a dialog</p>
 *
 */
final class OnCancelDismissListener implements DialogInterface.OnCancelListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	OnCancelDismissListener(final CollageActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Let the activity handle the cancelled dialog</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Any cancel of the dialog, including a touch outside it or the back key, ends up in this
		// activity action.
		activity.discardTextInput();
	}
}
