/*
 * Dialog button handler that finishes the painting activity, closing that screen whichever button
 * was pressed.
 */
package aspiration.studio.photo.painter;

import android.content.DialogInterface;

final class PaintingFinishListener implements DialogInterface.OnClickListener {
	PaintingFinishListener(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		activity.finish();
	}

	final PaintingActivity activity;
}
