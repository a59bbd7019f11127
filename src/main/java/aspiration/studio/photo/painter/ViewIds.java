package aspiration.studio.photo.painter;

/**
 * Fixed resource ids.
 */
public final class ViewIds {
	public static final int buttonId;
	public static final int labelId;

	static {
		buttonId = 2131296262;
		labelId = 2131296260;
	}
}
