/*
 * Dialog button handler that has the painting activity commit its stroke, then cancels the dialog,
 * whichever button was pressed.
 */
package aspiration.studio.photo.painter;

import android.content.DialogInterface;

final class PaintingResetListener implements
		DialogInterface.OnClickListener {
	PaintingResetListener(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.commitStroke();
		dialog.cancel();
	}

	final PaintingActivity activity;
}
