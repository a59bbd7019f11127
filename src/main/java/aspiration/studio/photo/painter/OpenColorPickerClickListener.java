package aspiration.studio.photo.painter;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * <p>The generic color picker button listener used in the make
 * collage mode</p>
 *
 */
final class OpenColorPickerClickListener implements OnClickListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	OpenColorPickerClickListener(final CollageActivity a) {
		activity = a;
	}
	
	/**
	 * <p>Open the color picker</p>
	 * 
	 * @param view the view that trigger this event
	 */
	public final void onClick(final View view) {
		// The activity serves as the picker callback, so it receives the cancel and confirm
		// events.
		ColorPickerDialog colorDialog = new ColorPickerDialog(activity, activity.textColor, activity);
		// The picker is refreshed before show so it draws with the initial color.
		colorDialog.refresh();
		colorDialog.show();
	}
}
