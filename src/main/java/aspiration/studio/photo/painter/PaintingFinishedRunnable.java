package aspiration.studio.photo.painter;

/**
 * Shows the finished message with no progress, then refreshes the UI.
 */
final class PaintingFinishedRunnable implements
		Runnable {
	PaintingFinishedRunnable(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void run() {
		activity.showToast(Strings.finishedMessage, -1, android.widget.Toast.LENGTH_LONG);
		// refreshUi runs in the same pass, straight after the toast request.
		activity.refreshUi();
	}

	final PaintingActivity activity;
}
