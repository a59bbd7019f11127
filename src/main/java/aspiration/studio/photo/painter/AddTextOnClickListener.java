package aspiration.studio.photo.painter;

import android.content.DialogInterface;

/**
 * <p>The button listener used in the make collage mode that passes
 * the entered text on to the activity</p>
 *
 */
final class AddTextOnClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * <p>Activity for the collage making</p>
	 */
	final CollageActivity activity;
	
	/**
	 * <p>This is the constructor of the listener</p>
	 * 
	 * @param a the activity for the collage making
	 */
	AddTextOnClickListener(final CollageActivity a) {
		// One listener per activity; the text is read from that activity's field on each click,
		// not held here.
		activity = a;
	}
	
	/**
	 * <p>Add the entered text with the current color, or show a message
	 * once ten entries exist</p>
	 * 
	 * @param dialog the dialog that trigger this event
	 * @param id that is passed to this listener from the dialog box
	 *   that trigger this event
	 */
	public final void onClick(final DialogInterface dialog, final int id) {
		String text = activity.textInput.getText().toString();
		// The cap is 10 entries: with 0 to 9 entries a new one is added, and the eleventh attempt
		// shows the message instead.
		if (activity.paintView.textCount() < 10) {
			// The text is stored as entered, even when it is empty.
			activity.paintView.addText(text, activity.textColor);
		} else {
			// At the cap the entered text is dropped and only the message is shown.
			activity.showMessage(activity.getString(Strings.limitReachedMessage));
		}
	}
}
