package aspiration.studio.photo.painter.ui;

/**
 * Told by a ColorPickerView whenever the user picks a new colour.
 */
public interface OnColorChangedListener {
	/**
	 * The colour is passed as a single int, as the Color constants are.
	 */
	void onColorChanged(int color);
}
