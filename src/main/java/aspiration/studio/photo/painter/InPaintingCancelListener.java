package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * Positive dialog button: resets the inpainting, then closes the dialog.
 */
final class InPaintingCancelListener implements
		DialogInterface.OnClickListener {
	InPaintingCancelListener(InPaintingActivity inPaintingActivity) {
		activity = inPaintingActivity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.restorePhoto();
		dialog.cancel();
	}

	final InPaintingActivity activity;
}
