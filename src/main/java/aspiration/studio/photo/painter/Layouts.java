/*
 * Gives short names to layout resource ids, each field holding the same id as the R.layout field
 * it copies, for code that inflates a screen or a dialog from one of these layouts.
 */
package aspiration.studio.photo.painter;

/**
 * Layout resource ids.
 */
public final class Layouts {
	public static final int collageLayout = R.layout.collage_layout;
	/**
	 * The colour picker has three layouts of its own, separate from colorSwatchDialog, each with
	 * its own id.
	 */
	public static final int colorPickerDialog = R.layout.color_picker_dialog;
	public static final int colorPickerSimpleDialog = R.layout.color_picker_simple_dialog;
	public static final int colorPickerSizeDialog = R.layout.color_picker_size_dialog;
	public static final int colorSwatchDialog = R.layout.color_swatch_dialog;
	public static final int helpLayout = R.layout.help_layout;
	public static final int inpainting = R.layout.inpainting;
	public static final int mainPage = R.layout.main_page;
	public static final int noticeDialog = R.layout.notice_dialog;
	public static final int painting = R.layout.painting;
	public static final int progressDialog = R.layout.progress_dialog;
}
