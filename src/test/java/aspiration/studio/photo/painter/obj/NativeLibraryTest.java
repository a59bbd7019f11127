package aspiration.studio.photo.painter.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native library photopainter_library, driven through BrushPainter and InPainter the way the
 * painting and inpainting screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
	/**
	 * A small frame keeps each native run short; the pixel loops below visit all 3072 pixels.
	 */
	private static final int W = 64;
	private static final int H = 48;

	/** A photo whose top half is one colour and bottom half another. */
	private static Bitmap photo(Bitmap.Config config, int top, int bottom) {
		Bitmap b = Bitmap.createBitmap(W, H, config);
		Canvas c = new Canvas(b);
		// Fill the whole frame with the bottom colour first, then cover rows 0 to 23 with the top
		// colour. With H 48, the colour changes between rows 23 and 24.
		c.drawColor(bottom);
		Paint p = new Paint();
		p.setColor(top);
		c.drawRect(0, 0, W, H / 2, p);
		return b;
	}

	/** Steps the painter as the worker thread does until -2, then puts the painting back under the mask. */
	private static int run(BrushPainter painter) {
		int strokes = 0;
		// The cap makes a painter that never reports -2 fail the test instead of hanging it.
		for (int i = 0; i < 100000; i++) {
			int rc = painter.paintStep();
			if (rc == -2) {
				painter.applyMask();
				return strokes;
			}
			if (rc == 1)
				strokes++;
		}
		throw new AssertionError("paintStep never returned -2");
	}

	/**
	 * Sum of absolute RGB differences, from 0 to 765, ignoring alpha. Red against blue gives 255 +
	 * 0 + 255 = 510.
	 */
	private static int distance(int c1, int c2) {
		return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
				+ Math.abs(Color.blue(c1) - Color.blue(c2));
	}

	@Test
	public void aBorderOnTheEdgeLayerBoundsTheRegionARunPaintsWithThePhotosColours() {
		Bitmap source = photo(Bitmap.Config.RGB_565, Color.RED, Color.BLUE);
		BrushPainter painter = new BrushPainter(source);
		painter.configure(BrushSettings.PRESET_FINE_DETAIL);
		// the painting before the run is black; the user closes a rectangle on the edge layer
		new Canvas(painter.getColorLayer()).drawColor(Color.BLACK);
		Paint border = new Paint();
		border.setColor(Color.YELLOW);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);
		// A 2-wide stroke is centred on the rectangle's sides, so the left side covers about x 9
		// to 11. Only x 12 to 48 and y 10 to 38 count as inside, and only past x 51 or y 41 (or
		// before x 9 or y 7) as outside. The band in between is not checked.
		new Canvas(painter.getEdgeLayer()).drawRect(10, 8, 50, 40, border);

		painter.beginStroke(30, 20);
		assertTrue(run(painter) > 0);

		Bitmap painting = painter.getColorLayer();
		int near = 0, inside = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = painting.getPixel(x, y);
				if (x >= 12 && x < 49 && y >= 10 && y < 39) {
					// Skips rows 23 to 25, where the red and blue halves meet.
					if (Math.abs(y - H / 2) < 2)
						continue;
					inside++;
					if (distance(c, source.getPixel(x, y)) < 60)
						near++;
				} else if (x < 9 || x > 51 || y < 7 || y > 41) {
					assertEquals("outside at " + x + "," + y, Color.BLACK, c);
				}
			}
		}
		// At least 90 percent of the inside pixels, rounded down by integer division.
		assertTrue(near + " of " + inside, near >= inside * 9 / 10);
	}

	@Test
	public void strokesFollowThePhotosIsophotes() {
		// a diagonal grey ramp: its isophotes run from top right to bottom left
		Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		Paint ramp = new Paint();
		ramp.setShader(new LinearGradient(0, 0, W, H, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP));
		new Canvas(source).drawRect(0, 0, W, H, ramp);
		BrushPainter painter = new BrushPainter(source);
		// few candidates (cells four radii wide), long strokes, no colour stop, no jitter
		painter.configure(new BrushSettings(0.5F, 4F, 1F, 20F, 24, 24, 16, 1, 255, 0, 0, 0, false, 0, true));
		painter.beginStroke(5, 5);
		// The first step returns 0 and already has candidates to count.
		assertEquals(0, painter.paintStep());
		int candidates = painter.getCandidateCount();
		assertTrue(candidates > 0);
		while (!painter.isFinished())
			painter.paintStep();

		// the first level's strokes, 5 wide, cover far more than a dot (10 across) per candidate
		// and keep the colour they started with, which holds only along an isophote
		Bitmap painting = painter.getColorLayer();
		int painted = 0, matching = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = painting.getPixel(x, y);
				// Only pixels more than 30 from white count as painted, since the painting starts
				// white.
				if (distance(c, Color.WHITE) > 30) {
					painted++;
					if (distance(c, source.getPixel(x, y)) < 60)
						matching++;
				}
			}
		}
		// A round dot 10 across covers about 79 pixels, so over 100 per candidate means longer
		// strokes.
		assertTrue(painted + " painted by " + candidates, painted > candidates * 100);
		assertTrue(matching + " of " + painted, matching >= painted * 2 / 3);
	}

	@Test
	public void aPlainWhitePhotoLeavesNoCandidatesAndTheRunEndsAtOnce() {
		BrushPainter painter = new BrushPainter(photo(Bitmap.Config.RGB_565, Color.WHITE, Color.WHITE));
		painter.configure(BrushSettings.PRESET_FINE_DETAIL);
		painter.beginStroke(5, 5);
		int steps = 0;
		// Ten steps is the limit for a run with no candidates to reach -2.
		while (painter.paintStep() != -2) {
			assertEquals(0, painter.getCandidateCount());
			assertTrue(++steps < 10);
		}
		painter.applyMask();
		assertEquals(Color.WHITE, painter.getColorLayer().getPixel(W / 2, H / 2));
	}

	@Test
	public void anEdgePresetDarkensThePhotosEdges() {
		Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(source);
		c.drawColor(Color.GREEN);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, W / 2, H, p);
		BrushPainter painter = new BrushPainter(source);
		painter.configure(BrushSettings.PRESET_SMALL_EDGE);
		painter.beginStroke(5, 5);
		run(painter);

		Bitmap painting = painter.getColorLayer();
		for (int y = 4; y < H - 4; y++) {
			// Columns 31 and 32 sit on either side of the red and green boundary at x 32.
			for (int x : new int[] { W / 2 - 1, W / 2 }) {
				int e = painting.getPixel(x, y);
				assertTrue("edge at " + x + "," + y + ": " + Integer.toHexString(e), Color.red(e) + Color.green(e) + Color.blue(e) < 90);
			}
			// Away from the boundary, the painting keeps the photo's colours exactly.
			assertEquals(Color.RED, painting.getPixel(8, y));
			assertEquals(Color.GREEN, painting.getPixel(W - 8, y));
		}
	}

	@Test
	public void aColourPassMapsThePhotoByItsModeAndThreshold() {
		int purple = Color.rgb(200, 60, 140), teal = Color.rgb(40, 200, 90);
		Bitmap source = photo(Bitmap.Config.RGB_565, purple, teal);
		BrushPainter painter = new BrushPainter(source);

		// posterize with threshold 1: two levels per channel
		painter.setColorThreshold(1);
		painter.startColorPass(1001);
		painter.beginStroke(5, 5);
		assertEquals(-2, painter.paintStep());
		painter.applyMask();
		Bitmap painting = painter.getColorLayer();
		assertEquals(Color.MAGENTA, painting.getPixel(W / 2, 4));
		assertEquals(Color.GREEN, painting.getPixel(W / 2, H - 4));

		// grey posterize with threshold 1: black or white by brightness
		painter.startColorPass(1002);
		painter.beginStroke(5, 5);
		assertEquals(-2, painter.paintStep());
		painter.applyMask();
		assertEquals(Color.WHITE, painting.getPixel(W / 2, H - 4));
		assertEquals(Color.BLACK, painting.getPixel(W / 2, 4));

		// pencil: a dark line on white along the halves' border; cartoon: posterized with a black
		// border; sepia: brown-tinted grey levels
		painter.startColorPass(1003);
		painter.beginStroke(5, 5);
		painter.paintStep();
		painter.applyMask();
		assertEquals(Color.WHITE, painting.getPixel(W / 2, 4));
		// Row 24 is the first teal row, on the border.
		assertTrue(Color.red(painting.getPixel(W / 2, H / 2)) < 64);
		painter.startColorPass(1006);
		painter.beginStroke(5, 5);
		painter.paintStep();
		painter.applyMask();
		assertEquals(Color.MAGENTA, painting.getPixel(W / 2, 4));
		assertEquals(Color.BLACK, painting.getPixel(W / 2, H / 2));
		painter.startColorPass(1004);
		painter.beginStroke(5, 5);
		painter.paintStep();
		painter.applyMask();
		int sepia = painting.getPixel(W / 2, H - 4);
		assertTrue(Color.red(sepia) == 255 && Color.blue(sepia) < Color.green(sepia));

		// mosaic with threshold 5: the block rows 20 to 24 straddle the halves and take one mean colour
		painter.setColorThreshold(5);
		painter.startColorPass(1005);
		painter.beginStroke(5, 5);
		assertEquals(-2, painter.paintStep());
		painter.applyMask();
		assertEquals(painting.getPixel(15, 20), painting.getPixel(19, 24));
		assertTrue(distance(painting.getPixel(15, 20), source.getPixel(15, 20)) > 40);
		assertEquals(source.getPixel(16, 4), painting.getPixel(16, 4));

		// a code outside the set leaves the painting as beginStroke left it (white)
		painter.startColorPass(1099);
		painter.beginStroke(5, 5);
		assertEquals(-2, painter.paintStep());
		painter.applyMask();
		assertEquals(Color.WHITE, painting.getPixel(W / 2, 4));
	}

	@Test
	public void anInpaintedStripeTakesTheBackgroundAroundIt() {
		int sky = Color.rgb(80, 140, 220), grass = Color.rgb(60, 160, 40);
		// ARGB_8888 stores these colours exactly. RGB_565 would round a channel such as 80, and
		// the exact comparisons below would fail.
		Bitmap source = photo(Bitmap.Config.ARGB_8888, sky, grass);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		new Canvas(source).drawRect(28, 0, 34, H, p);
		InPainter inPainter = new InPainter(source);
		// the user marks the stripe on the result layer
		p.setColor(Color.RED);
		// The mask is x 27 to 34, one pixel wider on each side than the black stripe at x 28 to
		// 33.
		new Canvas(inPainter.getResult()).drawRect(27, 0, 35, H, p);

		inPainter.runInpaint();

		Bitmap image = inPainter.getImage();
		for (int y = 0; y < H; y++) {
			// Skips rows 22 to 26, where sky meets grass.
			if (Math.abs(y - H / 2) < 3)
				continue;
			for (int x = 27; x < 35; x++)
				assertEquals(x + "," + y, y < H / 2 ? sky : grass, image.getPixel(x, y));
		}
	}
}
