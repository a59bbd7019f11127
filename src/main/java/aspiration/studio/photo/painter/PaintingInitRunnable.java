package aspiration.studio.photo.painter;

/**
 * Shows the init message with no progress, then refreshes the UI.
 */
final class PaintingInitRunnable implements
		Runnable {
	PaintingInitRunnable(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void run() {
		activity.showToast(Strings.initMessage, -1, android.widget.Toast.LENGTH_LONG);
		activity.refreshUi();
	}

	final PaintingActivity activity;
}
