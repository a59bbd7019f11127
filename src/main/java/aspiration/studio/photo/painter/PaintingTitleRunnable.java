/*
 * Runnable that shows the title message toast for the long duration, passing -1 in place of a
 * count.
 */
package aspiration.studio.photo.painter;

final class PaintingTitleRunnable implements Runnable {
	PaintingTitleRunnable(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void run() {
		activity.showToast(Strings.titleMessage, -1, android.widget.Toast.LENGTH_LONG);
	}

	final PaintingActivity activity;
}
