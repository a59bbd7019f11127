/*
 * Opens this app's store page. When it was given a preferences editor, it also marks the rate
 * prompt as done so the prompt stops appearing. Then it closes the dialog.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateNowClickListener implements View.OnClickListener {
	private final Context context;
	private final SharedPreferences.Editor editor;
	private final Dialog dialog;

	RateNowClickListener(Context context,
			SharedPreferences.Editor editor, Dialog dialog) {
		this.context = context;
		this.editor = editor;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(context.getString(Strings.marketUrlPrefix)
						+ context.getString(Strings.appMarketId))));
		// The editor is optional: the home screen's first-run hint passes null, so only the rate
		// prompt's button writes these flags.
		if(editor != null){
			editor.putBoolean("dontshowagain", true);
			// With -1 stored, the next RatePrompt call computes 0, which fails its check of at
			// least 1, on top of dontshowagain.
			editor.putLong("launch_count", -1);
			editor.commit();
		}
		dialog.dismiss();
	}
}
