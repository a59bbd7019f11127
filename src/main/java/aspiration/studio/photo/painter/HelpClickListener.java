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

	HelpClickListener(Context context1, Dialog dialog1) {
		context = context1;
		dialog = dialog1;
	}

	public final void onClick(View view) {
		context.startActivity(new Intent(context, HelpActivity.class));
		dialog.dismiss();
	}
}
