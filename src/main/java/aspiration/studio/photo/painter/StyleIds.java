package aspiration.studio.photo.painter;

/**
 * Fixed style resource id.
 */
public final class StyleIds {
	/**
	 * A literal id, not an R field, so regenerated resources leave it unchanged.
	 */
	public static final int dialogTheme = 2131230721;
}
