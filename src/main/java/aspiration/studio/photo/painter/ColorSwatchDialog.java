package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import aspiration.studio.photo.painter.ui.ColorPanelView;

/**
 * <p>A dialog offering red, green and blue color swatches and a seek bar
 * for the brush size</p>
 * 
 * @see BrushSettingsListener
 *
 */
public final class ColorSwatchDialog extends Dialog implements OnClickListener,
		OnSeekBarChangeListener {
	
	/**
	 * <p>The reference to the listener that listen for the change on the brush
	 * size and brush color</p>
	 */
	private BrushSettingsListener listener;
	
	/**
	 * <p>The current brush size</p>
	 */
	private float size;
	
	/**
	 * <p>The reference to the seek bar that control the brush size</p>
	 */
	private SeekBar sizeSeekBar;
	
	/**
	 * <p>The reference to the color panel view that display the color swatch</p>
	 */
	private ColorPanelView redPanel, greenPanel, bluePanel;
	
	/**
	 * <p>This is the color swatch constructor</p>
	 * 
	 * @param context the context of the activity that creates the swatch
	 * @param size the initial size of the brush
	 * @param sizeRange the maximum range of the brush size
	 * @param listener a brush size and brush color listener
	 */
	public ColorSwatchDialog(final Context context, final float size,
			final float sizeRange, final BrushSettingsListener listener) {
		super(context);
		// The window format is set before any content exists, so the translucent swatch panels are
		// drawn into a 32-bit surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		this.size = size;
		// requestWindowFeature only takes effect before setContentView, so this call must stay
		// above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(Layouts.colorSwatchDialog, null);
		setContentView(layout);
		setCanceledOnTouchOutside(true);
		sizeSeekBar = (SeekBar) layout.findViewById(Ids.sizeSeekBar);
		// The seek bar works in whole numbers, so a fractional range or size is truncated, for
		// example 12.7 becomes 12.
		sizeSeekBar.setMax((int)sizeRange);
		// This sets the starting progress without calling onProgressChanged as a user change, so
		// the listener is not notified at creation.
		sizeSeekBar.setProgress((int)size);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		redPanel = (ColorPanelView) layout.findViewById(Ids.redColorPanel);
		greenPanel = (ColorPanelView) layout.findViewById(Ids.greenColorPanel);
		bluePanel = (ColorPanelView) layout.findViewById(Ids.blueColorPanel);
		redPanel.setColor(Color.RED);
		redPanel.setBrushSize(size);
		greenPanel.setColor(Color.GREEN);
		greenPanel.setBrushSize(size);
		bluePanel.setColor(Color.BLUE);
		bluePanel.setBrushSize(size);
		redPanel.setOnClickListener(this);
		greenPanel.setOnClickListener(this);
		bluePanel.setOnClickListener(this);
		// The listener is stored last, but no callback can fire before the dialog is shown, so
		// this order is harmless.
		this.listener = listener;
	}
	
	/**
	 * <p>Trigger when one of the color panel views of the swatch is
	 * clicked</p>
	 * 
	 * @param view the view that trigger the click event
	 */
	@Override
	public final void onClick(final View view) {
		// A click on any panel dismisses the dialog, even when its id matches none of the three
		// colors.
		if (view.getId() == Ids.redColorPanel) {
			listener.onColorChanged(Color.RED);
		} else if (view.getId() == Ids.greenColorPanel) {
			listener.onColorChanged(Color.GREEN);
		} else if (view.getId() == Ids.blueColorPanel) {
			listener.onColorChanged(Color.BLUE);
		}
		dismiss();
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
	public final void onProgressChanged(final SeekBar seekBar,
			final int progress, final boolean fromUser) {
		// Changes made by code and a progress of zero are ignored, so the brush size stays at 1 or
		// more once the user drags.
		if (fromUser && progress > 0) {
			size = progress;
			greenPanel.setBrushSize(size);
			redPanel.setBrushSize(size);
			bluePanel.setBrushSize(size);
			// The listener hears each step of a drag, not only the final value.
			listener.onSizeChanged(size);
		}
	}
	
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}
	
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
