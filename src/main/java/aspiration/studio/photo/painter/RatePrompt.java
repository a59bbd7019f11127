/*
 * Counts launches in the "apprater" preferences and can show a dialog with a rate-now button and a
 * later button. Both buttons get the editor created here, so their writes go to the same
 * preferences. The count and the first-launch date staged before the dialog are committed at the
 * end of the call, whether or not the dialog appears.
 */
package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RatePrompt
{
	public static void showRatePrompt(final Context context)
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("apprater", 0);
		final SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		Long launch_count=prefs.getLong("launch_count", 0) + 1;
		// The stored count is capped at 3. A stored 3 gives 4 here, which is not written back, so
		// the file keeps 3 while this call still sees 4.
		if (launch_count<=3){editor.putLong("launch_count", launch_count);}
		
		// Get date of first launch
		Long date_firstlaunch=prefs.getLong("date_firstlaunch", 0);
		// A stored 0 is the missing-value default, so the date is staged only on the first call
		// that finds none.
		if (date_firstlaunch==0) {editor.putLong("date_firstlaunch", System.currentTimeMillis());}

		// Show the prompt unless the user chose not to see it again
		if (launch_count>=1 && !prefs.getBoolean("dontshowagain", false)) {
			// To get here the count must be at least 1, which a first run already meets (stored 0
			// becomes 1). A stored -1 from the rate-now button gives 0, so the dialog is skipped.
			final Dialog dialog = new Dialog(context);
		
			dialog.setTitle(Strings.rateTitle);

			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setText(Strings.rateMessage);
			tv.setWidth(1024);
			tv.setTextSize(18);
			tv.setPadding(4, 0, 4, 10);
			ll.addView(tv);

			Button b1 = new Button(context);
			b1.setText(Strings.rateNowButton);
			b1.setOnClickListener(new RateNowClickListener(context,
							editor,
							dialog));
			ll.addView(b1);

			Button b2 = new Button(context);
			b2.setText(Strings.rateLaterButton);
			// The later button gets the same editor as the rate-now button, so its edits go into
			// this same pending set.
			b2.setOnClickListener(new LaunchCountResetListener(editor, dialog));
			ll.addView(b2);

			dialog.setContentView(ll);
			dialog.show();
		}
		// This commit runs right after show() returns, before any button is pressed. Edits that
		// the buttons make later need their own commit, as RateNowClickListener does.
		editor.commit();
	}
}
