package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the given dialog.
 */
final class DialogCloseListener implements View.OnClickListener {
	private final Dialog dialog;

	DialogCloseListener(Dialog dialog1) {
		dialog = dialog1;
	}

	public final void onClick(View view) {
		dialog.dismiss();
	}
}
