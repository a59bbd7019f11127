package aspiration.studio.photo.painter;

/**
 * <p>The listener that listen for the change of the color selection and size bar at the
 * color picker</p>
 * 
 * @see ColorPickerSizeDialog
 *
 */
public interface ColorPickerSizeCallback {
	
	/**
	 * <p>Trigger when the color selection is cancelled and the previous color
	 * stays as well as the original size</p>
	 * 
	 * @param dialog the color picker dialog that trigger this event
	 */
	void onSizeColorCancelled(ColorPickerSizeDialog dialog);
	
	/**
	 * <p>Trigger when the color selection is confirmed and the picked color
	 * is chosen</p>
	 * 
	 * @param dialog a reference to the color picker dialog that trigger this event
	 * @param color the color that is picked to be the new color
	 * @param size of the brush size
	 */
	void onSizeColorConfirmed(ColorPickerSizeDialog dialog, int color, float size);
}
