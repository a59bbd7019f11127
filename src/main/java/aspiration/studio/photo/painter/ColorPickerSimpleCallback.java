package aspiration.studio.photo.painter;

/**
 * <p>The listener that listen for the change of the color selection at the
 * color picker</p>
 * 
 * @see ColorPickerSimpleDialog
 *
 */
public interface ColorPickerSimpleCallback {
	
	/**
	 * <p>Trigger when the color selection is cancelled and the previous color
	 * stays</p>
	 * 
	 * @param dialog the color picker dialog that trigger this event
	 */
	void onColorPickerCancelled(ColorPickerSimpleDialog dialog);
	
	/**
	 * <p>Trigger when the color selection is confirmed and the picked color
	 * is chosen</p>
	 * 
	 * @param dialog a reference to the color picker dialog that trigger this event
	 * @param color the color that is picked to be the new color
	 */
	void onColorPickerConfirmed(ColorPickerSimpleDialog dialog, int color);
}
