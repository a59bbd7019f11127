/*
 * Click handler that opens a store page for the alternate app id, then closes its dialog.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenLinkClickListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	OpenLinkClickListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		// The prefix and the id are joined with no separator, so the prefix string has to end
		// exactly where the id should begin.
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(context.getString(Strings.marketUrlPrefix)
						+ context.getString(Strings.altAppMarketId))));
		dialog.dismiss();
	}
}
