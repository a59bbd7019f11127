package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import aspiration.studio.photo.painter.ui.ColorPanelView;
import aspiration.studio.photo.painter.ui.ColorPickerView;
import aspiration.studio.photo.painter.ui.OnColorChangedListener;

/**
 * <p>The color picker dialog objects with an additional seek bar
 * for the brush size</p>
 *
 */
public final class ColorPickerSizeDialog extends Dialog implements OnClickListener,
OnSeekBarChangeListener, OnColorChangedListener {
	
	/**
	 * <p>The reference to the listener that is used to listen for the change
	 * on the color picker and size</p>
	 */
	private ColorPickerSizeCallback listener;
	
	/**
	 * <p>The reference to the color picker</p>
	 */
	private ColorPickerView colorPicker;
	
	/**
	 * <p>The reference to the color panel view to show the previous and current
	 * picked color</p>
	 */
	private ColorPanelView previousColorPanel, currentColorPanel;
	
	/**
	 * <p>The reference to the seekbar that control the brush size</p>
	 */
	private SeekBar sizeSeekBar;
	
	/**
	 * <p>The currently picked color</p>
	 */
	private int color;
	
	/**
	 * <p>The current brush size</p>
	 */
	private float size;
	
	/**
	 * <p>The constructor of the color picker dialog</p>
	 * 
	 * @param context the context of the activity that create the color picker dialog
	 * @param color the initial color of the picker dialog
	 * @param size the initial size of the brush
	 * @param range the maximum of the size seek bar
	 * @param listener a listener that listens to the change on the color picker and size
	 */
	public ColorPickerSizeDialog(final Context context,
			final int color,  final float size,
			final float range, final ColorPickerSizeCallback listener) {
		super(context);
		// The window format is set first so the color panels and the picker draw into a 32-bit
		// surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature must come before setContentView, or it has no effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(Layouts.colorPickerSizeDialog, null);
		setContentView(layout);
		colorPicker = (ColorPickerView) layout.findViewById(Ids.colorPickerView);
		setCanceledOnTouchOutside(true);
		sizeSeekBar = (SeekBar) layout.findViewById(Ids.sizeSeekBar);
		// The seek bar works in whole numbers, so a fractional range or size is truncated, for
		// example 12.7 becomes 12.
		sizeSeekBar.setMax((int)range);
		sizeSeekBar.setProgress((int)size);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		previousColorPanel = (ColorPanelView) layout.findViewById(Ids.previousColorPanel);
		currentColorPanel = (ColorPanelView) layout.findViewById(Ids.currentColorPanel);
		((LinearLayout)previousColorPanel.getParent()).setPadding(Math.round(colorPicker
				.getDrawingOffset()), 0, Math.round(colorPicker.getDrawingOffset()),
				0);
		colorPicker.setOnColorChangedListener(this);
		previousColorPanel.setColor(color);
		// Unlike the other pickers, these panels show the brush size instead of their own height.
		previousColorPanel.setBrushSize(size);
		previousColorPanel.update();
		currentColorPanel.setColor(color);
		currentColorPanel.setBrushSize(size);
		currentColorPanel.update();
		colorPicker.setColor(color);
		previousColorPanel.setOnClickListener(this);
		currentColorPanel.setOnClickListener(this);
		this.color = color;
		// The size field keeps the untruncated float, so confirming without a drag returns the
		// exact size passed in, not the seek bar value.
		this.size = size;
		this.listener = listener;
	}
	
	/**
	 * <p>Refresh the current color picker state</p>
	 */
	public final void refresh() {
		colorPicker.refresh();
	}
	
	/**
	 * <p>Trigger when the current picked color is changed</p>
	 * 
	 * @param color the newly picked color
	 */
	@Override
	public final void onColorChanged(final int color) {
		this.color = color;
		currentColorPanel.setColor(color);
	}
	
	/**
	 * <p>Trigger when the previous color panel and current color
	 * panel are clicked</p>
	 */
	@Override
	public final void onClick(final View view) {
		if (view.getId() == Ids.previousColorPanel) {
			 // Neither panel click dismisses this dialog, so the callback has to dismiss it.
			 listener.onSizeColorCancelled(this);
		} else if (view.getId() == Ids.currentColorPanel) {
			listener.onSizeColorConfirmed(this, color, size);
		}
	}
	
	/**
	 * <p>Trigger when the back button on phone is pressed</p>
	 */
	@Override
	public final void onBackPressed() {
		// Back confirms both the current color and the current size instead of cancelling.
		listener.onSizeColorConfirmed(this, color, size);
	}
	
	/**
	 * <p>Trigger when the slider on the size seek bar change</p>
	 * 
	 * @param seekBar the size seek bar that trigger the change event
	 * @param progress the progress of the size seek bar
	 * @param fromUser the flag to indicate whether the change event is triggered 
	 * 			by the user
	 */
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		// Changes made by code and a progress of zero are ignored, so a dragged size is never
		// below 1.
		if (fromUser && progress > 0) {
			size = progress;
			// Only the current panel follows the drag; the previous panel keeps the original size
			// for comparison.
			currentColorPanel.setBrushSize(size);
		}
	}
	
	/**
	 * <p>Trigger when the user start dragging on the size seek bar</p>
	 * 
	 * @param seekBar the seek bar that is dragged
	 */
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}
	
	/**
	 * <p>Trigger when the user stop dragging on the size seek bar</p>
	 * 
	 * @param seekBar the seek bar that is dragged
	 */
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
	
}
