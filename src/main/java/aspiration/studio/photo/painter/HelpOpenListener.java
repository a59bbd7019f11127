/*
 * Dialog button handler that opens the help screen from the home activity; every click starts
 * HelpActivity, whichever button was pressed.
 */
package aspiration.studio.photo.painter;

import android.content.DialogInterface;
import android.content.Intent;

final class HelpOpenListener implements
		DialogInterface.OnClickListener {
	HelpOpenListener(MainPageActivity mainPageActivity) {
		activity = mainPageActivity;
	}

	public final void onClick(DialogInterface dialog, int whichButton) {
		Intent intent = new Intent(activity, HelpActivity.class);
		activity.startActivity(intent);
	}

	final MainPageActivity activity;
}
