package aspiration.studio.photo.painter;

/**
 * Fixed colour resource ids.
 */
public final class ColorIds {
	/**
	 * Literal values, not R fields, so regenerating resources does not update them.
	 */
	public static final int normalButton = 2131296262;
	public static final int selectedButton = 2131296260;
}
