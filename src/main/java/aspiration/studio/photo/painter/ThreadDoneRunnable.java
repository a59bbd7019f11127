package aspiration.studio.photo.painter;

/**
 * <p>The runnable object that notifies the activity on the UI thread
 * after the in-painting resource loader thread is done</p>
 *
 */
final class ThreadDoneRunnable implements Runnable {
	
	/**
	 * <p>The reference to the running loader thread</p>
	 */
	final InPaintingLoaderThread loaderThread;
	
	/**
	 * <p>This is the constructor for the runnable</p>
	 * 
	 * @param a the reference to the in-painting loader thread
	 */
	ThreadDoneRunnable(final InPaintingLoaderThread a) {
		loaderThread = a;
	}
	
	/**
	 * <p>The runnable's run function</p>
	 */
	@Override
	public final void run() {
		// This runs on the UI thread after the loader thread's work is done, so UI changes are
		// allowed here.
		loaderThread.activity.refreshMode();
	}
}
