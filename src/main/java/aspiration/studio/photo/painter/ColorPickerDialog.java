package aspiration.studio.photo.painter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import aspiration.studio.photo.painter.ui.ColorPanelView;
import aspiration.studio.photo.painter.ui.ColorPickerView;
import aspiration.studio.photo.painter.ui.OnColorChangedListener;

/**
 * <p>The color picker dialog objects</p>
 *
 */
public final class ColorPickerDialog extends Dialog implements OnClickListener,
		OnColorChangedListener {
	
	/**
	 * <p>The reference to the listener that is used to listen for the change
	 * on the color picker</p>
	 */
	private ColorPickerCallback listener;
	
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
	 * <p>The currently picked color</p>
	 */
	private int color;
	
	/**
	 * <p>The constructor of the color picker dialog</p>
	 * 
	 * @param context the context of the activity that create the color picker dialog
	 * @param color the initial color of the picker dialog
	 * @param listener a listener that listens to the change on the color picker
	 */
	public ColorPickerDialog(final Context context,
			final int color, final ColorPickerCallback listener) {
		super(context);
		// The window format is set first so the color panels and the picker draw into a 32-bit
		// surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature must come before setContentView, or it has no effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(Layouts.colorPickerDialog, null);
		setContentView(layout);
		colorPicker = (ColorPickerView) layout.findViewById(Ids.colorPickerView);
		setCanceledOnTouchOutside(true);
		previousColorPanel = (ColorPanelView) layout.findViewById(Ids.previousColorPanel);
		currentColorPanel = (ColorPanelView) layout.findViewById(Ids.currentColorPanel);
		((LinearLayout)previousColorPanel.getParent()).setPadding(Math.round(colorPicker
				.getDrawingOffset()), 0, Math.round(colorPicker.getDrawingOffset()),
				0);
		colorPicker.setOnColorChangedListener(this);
		previousColorPanel.setColor(color);
		previousColorPanel.setBrushSize(previousColorPanel.getLayoutParams().height);
		previousColorPanel.update();
		currentColorPanel.setColor(color);
		currentColorPanel.setBrushSize(currentColorPanel.getLayoutParams().height);
		currentColorPanel.update();
		colorPicker.setColor(color);
		previousColorPanel.setOnClickListener(this);
		currentColorPanel.setOnClickListener(this);
		// Both panels start at the initial color, so confirming without a change gives back that
		// same color.
		this.color = color;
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
			 listener.onColorPickerCancelled(this);
		} else if (view.getId() == Ids.currentColorPanel) {
			listener.onColorPickerConfirmed(this, this.color);
		}
	}
	
	/**
	 * <p>Trigger when the back button on phone is pressed</p>
	 */
	@Override
	public final void onBackPressed() {
		// Back confirms the current pick instead of cancelling, unlike a click on the previous
		// panel.
		listener.onColorPickerConfirmed(this, this.color);
	}
}
