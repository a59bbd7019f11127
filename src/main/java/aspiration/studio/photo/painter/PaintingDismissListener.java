/*
 * Dialog button handler that cancels the dialog and leaves the painting activity as it is,
 * whichever button was pressed.
 */
package aspiration.studio.photo.painter;

import android.content.DialogInterface;

final class PaintingDismissListener implements DialogInterface.OnClickListener {
	PaintingDismissListener(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
	}

	final PaintingActivity activity;
}
