package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Opens this app's market page and stops later rate prompts.
 */
final class RateNowClickListener implements View.OnClickListener {
	private final Context context;
	private final SharedPreferences.Editor editor;
	private final Dialog dialog;

	RateNowClickListener(Context context1,
			SharedPreferences.Editor editor1, Dialog dialog1) {
		context = context1;
		editor = editor1;
		dialog = dialog1;
	}

	public final void onClick(View view) {
		context.startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse((new StringBuilder())
						.append(context.getString(Strings.marketUrlPrefix))
						.append(context.getString(Strings.appMarketId)).toString())));
		// The editor is optional; with null only the page opens and the dialog closes.
		if(editor != null){
			editor.putBoolean("dontshowagain", true);
			// -1 sets the launch counter back below its first value.
			editor.putLong("launch_count", -1);
			editor.commit();
		}
		dialog.dismiss();
	}
}
