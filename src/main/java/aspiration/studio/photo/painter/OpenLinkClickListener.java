package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the market page for the alternate app id, then closes the dialog.
 */
final class OpenLinkClickListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	OpenLinkClickListener(Context context1, Dialog dialog1) {
		context = context1;
		dialog = dialog1;
	}

	public final void onClick(View view) {
		context.startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse((new StringBuilder())
						.append(context.getString(Strings.marketUrlPrefix))
						.append(context.getString(Strings.altAppMarketId)).toString())));
		dialog.dismiss();
	}
}
