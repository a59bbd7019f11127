package aspiration.studio.photo.painter;

import android.util.Log;

/**
 * <p>The loader thread used in the in-painting mode
 * for loading resource</p>
 *
 */
final class InPaintingLoaderThread extends Thread {
	
	/**
	 * <p>The reference to the in-painting mode
	 * activity</p>
	 */
	final InPaintingActivity activity;
	
	/**
	 * <p>This is the constructor for the thread</p>
	 * 
	 * @param a the reference to the in-painting mode activity
	 */
	InPaintingLoaderThread(final InPaintingActivity a) {
		super();
		activity = a;
	}
	
	/**
	 * <p>The thread running function</p>
	 */
	@Override
	public final void run() {
	    try {
	    	activity.inPainter.runInpaint();
	    } catch(Exception e) {
	    	// String.valueOf avoids logging a null message as a failure of its own; the thread
	    	// then goes on as if the load had finished.
	    	Log.e("tag", String.valueOf(e.getMessage()));
	    }
	    // The progress dialog is dismissed from this worker thread whether or not loading
	    // succeeded.
	    activity.progressDialog.dismiss();
	    // refreshMode is posted so it runs on the UI thread, after both the load and the
	    // dismiss.
	    activity.runOnUiThread(new ThreadDoneRunnable(this));
	}
}
