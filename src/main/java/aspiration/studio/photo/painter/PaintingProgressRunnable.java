package aspiration.studio.photo.painter;

/**
 * Shows progress as getProgress()/10 using integer division, e.g. 456 gives 45.
 */
final class PaintingProgressRunnable implements Runnable {
	PaintingProgressRunnable(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void run() {
		activity.showMessage(Strings.progressMessage, activity.brushPainter.getProgress() / 10, false);
	}

	final PaintingActivity activity;
}
