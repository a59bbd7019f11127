/*
 * Gives short names to drawable resource ids, each field holding the same id as the R.drawable
 * field it copies, so other code can refer to frames, hint pictures, numbered icons and textures
 * through one class. Changing a drawable's file name changes the R field here as well, and the
 * build fails until the matching line is updated.
 */
package aspiration.studio.photo.painter;

/**
 * Drawable resource ids.
 */
public final class IconResources {
	public static final int frame1 = R.drawable.frame1;
	public static final int frame2 = R.drawable.frame2;
	public static final int frame3 = R.drawable.frame3;
	public static final int frame4 = R.drawable.frame4;
	public static final int helpImageId = R.drawable.help_image_id;
	public static final int hintDraw = R.drawable.hint_draw;
	public static final int hintSwipe = R.drawable.hint_swipe;
	public static final int hintSwipeSecond = R.drawable.hint_swipe_second;
	public static final int hintTap = R.drawable.hint_tap;
	public static final int hintZoom = R.drawable.hint_zoom;
	public static final int iconEight = R.drawable.icon_eight;
	/**
	 * The Alt entries point at their own drawables, separate from iconEight, iconNine and
	 * iconSeven, so using one in place of the other shows a different picture.
	 */
	public static final int iconEightAlt = R.drawable.icon_eight_alt;
	public static final int iconFive = R.drawable.icon_five;
	public static final int iconFour = R.drawable.icon_four;
	public static final int iconNine = R.drawable.icon_nine;
	public static final int iconNineAlt = R.drawable.icon_nine_alt;
	public static final int iconOne = R.drawable.icon_one;
	public static final int iconSeven = R.drawable.icon_seven;
	public static final int iconSevenAlt = R.drawable.icon_seven_alt;
	public static final int iconSix = R.drawable.icon_six;
	public static final int iconThree = R.drawable.icon_three;
	public static final int iconTwo = R.drawable.icon_two;
	public static final int texture1 = R.drawable.texture1;
	public static final int texture2 = R.drawable.texture2;
	public static final int texture3 = R.drawable.texture3;
}
