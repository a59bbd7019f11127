package aspiration.studio.photo.painter;

/**
 * <p>The listener that listen for the change on the brush size and
 * brush color</p>
 * 
 * @see ColorSwatchDialog
 *
 */
public interface BrushSettingsListener {
	
	/**
	 * <p>Trigger when the brush color is changed</p>
	 * 
	 * @param color the new brush color
	 */
	void onColorChanged(int color);
	
	/**
	 * <p>Trigger when the brush size is changed</p>
	 * 
	 * @param size the new brush size
	 */
	void onSizeChanged(float size);
}
