package aspiration.studio.photo.painter;

/**
 * Fixed drawable resource id.
 */
public final class DrawableIds {
	public static final int iconId;
	
	static {
		iconId = 2131230721;
	}
}
