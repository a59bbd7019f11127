/*
 * Marks in the "facebook" preferences that the page was liked, opens the Facebook page with
 * whatever app handles the link, then closes the dialog.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class LikeFacebookListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialog;

	LikeFacebookListener(Context context1, Dialog dialog2) {
		context = context1;
		dialog = dialog2;
	}

	public final void onClick(View view) {
		// Mode 0 is private, and commit writes synchronously, so the liked flag is stored before
		// the link is opened.
		SharedPreferences.Editor editor = context.getSharedPreferences("facebook", 0).edit();
		editor.putInt("liked", 1);
		editor.commit();
		Intent intent=new Intent(Intent.ACTION_VIEW);
		 intent.setData(Uri.parse("https://www.facebook.com/ExampleDeveloper"));
		context.startActivity(intent);
		dialog.dismiss();
	}
}
