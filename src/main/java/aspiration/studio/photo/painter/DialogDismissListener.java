package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the given dialog.
 */
final class DialogDismissListener implements	View.OnClickListener {
	private final Dialog dialog;

	DialogDismissListener(Dialog dialog1) {
		dialog = dialog1;
	}

	public final void onClick(View view) {
		dialog.dismiss();
	}
}
