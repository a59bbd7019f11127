/*
 * Click handler that dismisses the dialog it holds, whatever view triggered the click.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.view.View;

final class DialogExitListener implements View.OnClickListener {
	private final Dialog dialog;

	DialogExitListener(Dialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.dismiss();
	}
}
