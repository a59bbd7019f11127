package aspiration.studio.photo.painter;

/**
 * Shows progress as getCandidateCount()/10 using integer division, e.g. 456 gives 45.
 */
final class PaintingProgressRunnable implements Runnable {
	PaintingProgressRunnable(PaintingActivity paintingActivity) {
		activity = paintingActivity;
	}

	public final void run() {
		activity.showToast(Strings.progressMessage, activity.brushPainter.getCandidateCount() / 10, android.widget.Toast.LENGTH_SHORT);
	}

	final PaintingActivity activity;
}
