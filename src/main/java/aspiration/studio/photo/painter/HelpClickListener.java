/*
 * Starts HelpActivity from the stored context when clicked, then dismisses the stored dialog; both
 * are fixed at construction, so one listener serves one dialog.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Opens HelpActivity, then closes the dialog.
 */
final class HelpClickListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	HelpClickListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		context.startActivity(new Intent(context, HelpActivity.class));
		dialog.dismiss();
	}
}
