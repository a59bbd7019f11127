package aspiration.studio.photo.painter;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

/**
 * Runs after the camera photo is scanned: enables the buttons again and opens the painter.
 */
final class ImageScanListener implements
		MediaScannerConnection.OnScanCompletedListener {
	ImageScanListener(MainPageActivity mainPageActivity) {
		activity = mainPageActivity;
	}

	public final void onScanCompleted(String path, final Uri uri) {
		// The scan reports on a background thread; the buttons and the toast need the main one.
		activity.runOnUiThread(new Runnable() { public void run() {
		activity.cameraButton.setClickable(true);
		activity.paintButton.setClickable(true);
		activity.facebookButton.setClickable(true);
		activity.developerButton.setClickable(true);
		Intent selected = new Intent(Intent.ACTION_SEND, null, activity,	PaintingActivity.class);
		selected.setType("image/*");
		// An earlier captured Uri is kept; the scan result is used only when it is missing or
		// empty.
		if(activity.capturedUri==null)
			{activity.capturedUri=uri;}
		else if(!(activity.hasUri(activity.capturedUri)==1))
			{activity.capturedUri=uri;}
		// The scanned Uri can be null; hasUri then gives 0 and the failure toast shows.
		if(activity.hasUri(activity.capturedUri)==1){
		selected.putExtra(
				Intent.EXTRA_STREAM,
				activity.capturedUri);
		activity.startActivity(selected);
		}else{Toast.makeText(activity, "Load image failed, Uri not found!", Toast.LENGTH_LONG).show();}
		}});
	}

	final MainPageActivity activity;
}
