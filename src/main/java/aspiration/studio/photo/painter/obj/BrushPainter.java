/*
 * Turns a photo into a painted image in stages. The constructor allocates same-sized working
 * bitmaps and per-pixel direction and depth arrays. configure derives a starting brush radius from
 * a private copy of a BrushSettings, and beginStroke picks a seed pixel whose edgeLayer colour
 * bounds where strokes may run. Each paintStep either draws one stroke from a random candidate
 * point onto colorLayer, marking it white in allowMask, or, once candidates run out, halves the
 * radius and asks native code for a new set, ending with an optional edge pass. composeResult
 * flattens colorLayer and the overlays into blendLayer.
 */
package aspiration.studio.photo.painter.obj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Vector;

public class BrushPainter {

    static {
        System.loadLibrary("photopainter_library");
    }

    /**
     * Called from computeStrokes; paintStep casts each entry it removes from strokeQueue to
     * PointF.
     */
    private static native void calculateStrokes(Vector strokeQueue, Bitmap source, Bitmap color, Bitmap allowMask, Bitmap edgeMask, int minBrush, float stepSize, Bitmap scaledSource, short[] dirMap, short[] depthMap, int maskColor);

    private static native void drawEdge(Bitmap color, Bitmap mask, short[] dirMap, short[] depthMap, float blendStrength, int maskColor);

    private static native boolean createAllowArea(Bitmap model, Bitmap mask, int x, int y);

    private static native void applymask(Bitmap b1, Bitmap b2, Bitmap mask);

    /**
     * paintStep ends the current stroke as soon as this returns false.
     */
    private static native boolean createNextPoint(float[] basePoint, float[] stepPoint, short[] dirMap, short[] depthMap, float blendStrength, float strength, int width, int height);

    private static native void colorMap(Bitmap target, Bitmap source, int mode, int threshold);

    /**
     * One short per source pixel (width*height), handed to the native stroke, edge and step calls.
     */
    private short[] strokeDirs = null;
    private short[] strokeDepths = null;

    private Bitmap blurredSource = null;
    /**
     * configure divides by 12, so with the default 4 a preset's level limit and step count shrink
     * to a third, e.g. 16 becomes 5.
     */
    private int density = 4;
    /**
     * Current stroke width in pixels; halved by paintStep each time a level's candidates run out,
     * until it reaches the level limit.
     */
    private int brushRadius;
    private BrushSettings settings;
    private Bitmap source = null;

    private Paint strokePaint = new Paint();
    private Paint maskPaint;
    private Paint bitmapPaint;
    private Paint darkenPaint;

    private Bitmap colorLayer;
    private Bitmap blendLayer;
    private Bitmap allowMask;
    private Bitmap shadeLayer;
    private Bitmap edgeLayer;
    private Bitmap overlay;
    private Bitmap secondOverlay;

    private Canvas colorCanvas;
    private Canvas blendCanvas;
    private Canvas maskCanvas;
    private Canvas shadeCanvas;

    /**
     * Start points of the current level, filled by calculateStrokes; paintStep removes one at
     * random per stroke, so no point is used twice.
     */
    Vector strokeCandidates;

    /**
     * Result of the last createAllowArea; applyMask does nothing while it is false.
     */
    private boolean allowAreaSet;
    private boolean edgeDrawn;
    /**
     * Last accepted seed point, reused by refreshAllowMask.
     */
    private int touchX;
    private int touchY;
    /**
     * edgeLayer colour under the seed point; strokes continue only over pixels of exactly this
     * colour, and native calls receive it as the mask colour.
     */
    private int seedColor;
    /**
     * Above zero, paintStep runs colorMap instead of drawing strokes; set by startColorPass and
     * cleared by configure.
     */
    private int colorMapMode;
    private int colorThreshold;

    public BrushPainter(Bitmap image) {
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);

        maskPaint = new Paint();
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStyle(Paint.Style.STROKE);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        darkenPaint = new Paint();
        darkenPaint.setAntiAlias(true);
        darkenPaint.setDither(true);
        darkenPaint.setFilterBitmap(true);
        darkenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        source = null;

        if (colorLayer != null) {
            colorLayer.recycle();
            colorLayer = null;
        }

        if (blendLayer != null) {
            blendLayer.recycle();
            blendLayer = null;
        }

        if (allowMask != null) {
            allowMask.recycle();
            allowMask = null;
        }

        if (shadeLayer != null) {
            shadeLayer.recycle();
            shadeLayer = null;
        }

        if (edgeLayer != null) {
            edgeLayer.recycle();
            edgeLayer = null;
        }

        if (overlay != null) {
            overlay.recycle();
            overlay = null;
        }

        if (secondOverlay != null) {
            secondOverlay.recycle();
            secondOverlay = null;
        }

        strokeDirs = null;
        strokeDepths = null;

        System.gc();

        try {
            source = image;

            // paintStep reads source, colorLayer, allowMask and edgeLayer at the same coordinates,
            // so every working bitmap takes the source's size.
            colorLayer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            colorCanvas = new Canvas(colorLayer);
            // blendLayer starts as an unfiltered same-size copy of the still-empty colorLayer.
            blendLayer = Bitmap.createScaledBitmap(colorLayer, colorLayer.getWidth(), colorLayer.getHeight(), false);
            blendCanvas = new Canvas(blendLayer);
            allowMask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
            shadeLayer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
            maskCanvas = new Canvas(allowMask);
            shadeCanvas = new Canvas(shadeLayer);
            edgeLayer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
            overlay = null;
            secondOverlay = null;

            // One entry per pixel, e.g. a 1000x800 image needs 800000 shorts in each array.
            strokeDirs = new short[source.getWidth() * source.getHeight()];
            strokeDepths = new short[source.getWidth() * source.getHeight()];
        } catch (OutOfMemoryError e) {
            Log.e("MobilePainter", "error not enough memory", e);

            source = null;

            colorLayer = null;

            blendLayer = null;

            allowMask = null;

            shadeLayer = null;

            edgeLayer = null;

            strokeDirs = null;
            strokeDepths = null;
        } catch (Exception e) {
            Log.e("MobilePainter", "exception", e);

            source = null;

            colorLayer = null;

            blendLayer = null;

            allowMask = null;

            shadeLayer = null;

            edgeLayer = null;

            strokeDirs = null;
            strokeDepths = null;
        }

        // configure reads source.getWidth(), so it must run after source is assigned.
        configure(BrushSettings.PRESET_FINE_DETAIL);

        // edgeLayer starts as one solid blue region covering the whole image.
        if (edgeLayer != null) {

            Canvas canv = new Canvas(edgeLayer);

            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.FILL);
            canv.drawRect(0, 0, edgeLayer.getWidth(), edgeLayer.getHeight(), paint);
        }

        // beginStroke may fill colorLayer white, so the source is drawn afterwards and the painter
        // starts with the photo itself in colorLayer.
        beginStroke(0, 0);
        colorCanvas.drawBitmap(source, 0, 0, null);
    }

    /**
     * The previous overlay is recycled, so a bitmap passed here must not be used elsewhere once it
     * is replaced. composeResult draws it last, on top.
     */
    public final void setOverlay(Bitmap image) {
        if (overlay != null) {
            overlay.recycle();
            overlay = null;
        }

        overlay = image;
    }

    /**
     * Recycles its predecessor like setOverlay; composeResult darkens this one into the result
     * beneath overlay.
     */
    public final void setSecondOverlay(Bitmap image) {
        if (secondOverlay != null) {
            secondOverlay.recycle();
            secondOverlay = null;
        }

        secondOverlay = image;
    }

    /**
     * Only drops references; nothing is recycled, and source, blendLayer and the canvases keep
     * theirs.
     */
    public final void releaseBitmaps() {
        if (colorLayer != null)
            colorLayer = null;

        if (allowMask != null)
            allowMask = null;

        if (shadeLayer != null)
            shadeLayer = null;

        if (edgeLayer != null)
            edgeLayer = null;

        if (overlay != null)
            overlay = null;

        if (secondOverlay != null)
            secondOverlay = null;

        strokeDirs = null;
        strokeDepths = null;

    }

    /**
     * Rebuilds strokeCandidates for the current brushRadius. The spacing passed as minBrush is
     * sizeRatio times the radius, at least 2; ratio 1 and radius 20 give 20.
     */
    private void computeStrokes() {
        int PixelsPerIter = Math.round(settings.getSizeRatio() * brushRadius);
        if (PixelsPerIter < 2)
            PixelsPerIter = 2;

        // Only sets how much to blur: sizeScale 0.5 and radius 20 give 10, halved to 5, 2.5, 1.25
        // and 0.625, so four blur passes follow the first half-size rescale.
        float StrokeSize = Math.round(settings.getSizeScale() * brushRadius);

        strokeCandidates.clear();

        // Radii at or below the level limit, or sizes of one pixel or less, use the unblurred
        // source as the scaled image.
        if (StrokeSize > 1 && brushRadius > settings.getLevelLimit()) {
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Filtered scaling to half size and back is the first blur step.
            Bitmap tmpBitmap = Bitmap.createScaledBitmap(source, source.getWidth() / 2, source.getHeight() / 2, true);

            blurredSource = Bitmap.createScaledBitmap(tmpBitmap, source.getWidth(), source.getHeight(), true);
            Canvas tmpBuffer = new Canvas(tmpBitmap);
            Canvas blurredSourceCanvas = new Canvas(blurredSource);
            Rect imgSizeNew = new Rect(0, 0, colorLayer.getWidth(), colorLayer.getHeight());
            Rect imgSize2New = new Rect(0, 0, colorLayer.getWidth() / 2, colorLayer.getHeight() / 2);

            // blur the source by repeated down- and upscaling
            while (StrokeSize > 1) {
                tmpBuffer.drawBitmap(blurredSource, imgSizeNew, imgSize2New, paint);
                blurredSourceCanvas.drawBitmap(tmpBitmap, imgSize2New, imgSizeNew, paint);
                StrokeSize /= 2.f;
            }

            tmpBitmap.recycle();

            calculateStrokes(strokeCandidates, source, colorLayer, allowMask, edgeLayer, PixelsPerIter, settings.getSpacing(), blurredSource, strokeDirs, strokeDepths, seedColor);
            // blurredSource is only needed during the native call and is released straight after.
            blurredSource.recycle();
            blurredSource = null;
        } else {
            calculateStrokes(strokeCandidates, source, colorLayer, allowMask, edgeLayer, PixelsPerIter, settings.getSpacing(), source, strokeDirs, strokeDepths, seedColor);
        }
    }

    /**
     * Does one unit of work and reports it: 1 after a stroke, 0 after starting a new level or the
     * edge pass, -2 in colour-map mode or once strokes and edges are done.
     */
    public final int paintStep() {
        int rc = 0;
        // colorMapMode is never reset in this method, so while it is positive every call repeats
        // the colour map and no strokes are drawn.
        if (colorMapMode > 0) {
            colorMap(colorLayer, source, colorMapMode, colorThreshold);
            rc = -2;
        } else if (!strokeCandidates.isEmpty()) {
            float StrokeSize = brushRadius;

            // Uniformly random index in [0, size).
            int Nr = (int) Math.floor(Math.random() * strokeCandidates.size());

            PointF inputPoint = (PointF) strokeCandidates.remove(Nr);

            rc = 1;
            Path p = new Path();
            float[] startPoint = new float[] { inputPoint.x, inputPoint.y };
            float[] lastPoint = new float[] { startPoint[0], startPoint[1] };
            float[] nextPoint = new float[] { 0, 0 };
            int x = (int) startPoint[0];
            int y = (int) startPoint[1];
            // The stroke colour is the source pixel at the start point; it keeps the source alpha
            // unless jitter is applied.
            int col = source.getPixel(x, y);

            // Each channel shifts by up to half its jitter times 100 either way and is clamped;
            // jitterR 0.2 moves red by -10..+10, so 250 reaches at most 255.
            if (settings.getJitterR() > 0 || settings.getJitterG() > 0 || settings.getJitterB() > 0) {
                int r = clampColor(Color.red(col) + (int) ((Math.random() - 0.5) * settings.getJitterR() * 100));
                int g = clampColor(Color.green(col) + (int) ((Math.random() - 0.5) * settings.getJitterG() * 100));
                int b = clampColor(Color.blue(col) + (int) ((Math.random() - 0.5) * settings.getJitterB() * 100));

                col = Color.argb(settings.getAlpha(), r, g, b);
            }

            p.moveTo(startPoint[0], startPoint[1]);

            int i;
            float maxDist;

            // The colour-error test runs only after minSegments segments.
            for (i = 1; i < settings.getMaxSegments(); i++) {
                if (i > settings.getMinSegments()) {
                    int x1 = (int) startPoint[0];
                    int y1 = (int) startPoint[1];
                    int c = source.getPixel(x1, y1);
                    int mc = colorLayer.getPixel(x1, y1);
                    int ma = allowMask.getPixel(x1, y1);
                    // An opaque white allowMask pixel means that spot is already painted;
                    // elsewhere the distance bound is effectively infinite, so the stroke does not
                    // stop there.
                    if (ma != Color.WHITE) {
                        maxDist = Integer.MAX_VALUE;
                    } else {
                        // Inside painted area, the bound is how far the painting already is from
                        // the photo here; the stroke stops once its colour is further off, e.g.
                        // bound 30 against a stroke colour 40 away.
                        maxDist = colorDistance(c, mc);
                    }

                    if (maxDist < colorDistance(source.getPixel((int) startPoint[0], (int) startPoint[1]), col))
                        break;
                }

                // Stepping onto a pixel of another edgeLayer colour ends the stroke, keeping it
                // inside the seed region.
                if (edgeLayer.getPixel((int) startPoint[0], (int) startPoint[1]) == seedColor) {
                    if (!createNextPoint(startPoint, nextPoint, strokeDirs, strokeDepths, settings.getFlowX(), StrokeSize, source.getWidth(), source.getHeight()))
                        break;

                    // Each segment curves through the previous point to the midpoint of the
                    // previous and current points, which smooths the path.
                    p.quadTo(lastPoint[0], lastPoint[1], (startPoint[0] + lastPoint[0]) / 2, (startPoint[1] + lastPoint[1]) / 2);

                    lastPoint[0] = startPoint[0];
                    lastPoint[1] = startPoint[1];
                } else
                    break;
            }

            // A path is drawn once either coordinate has moved, so straight strokes along an axis
            // count too; otherwise a single dot is drawn at the start point.
            if (lastPoint[0] != inputPoint.x || lastPoint[1] != inputPoint.y) {
                p.lineTo(lastPoint[0], lastPoint[1]);

                if (!p.isEmpty()) {
                    strokePaint.setColor(col);
                    strokePaint.setStrokeWidth(StrokeSize);
                    colorCanvas.drawPath(p, strokePaint);
                }

                if (!p.isEmpty()) {
                    // White in allowMask marks the covered pixels as painted, which enables the
                    // colour-error test for later strokes crossing them.
                    maskPaint.setColor(Color.WHITE);
                    maskPaint.setStrokeWidth(StrokeSize);
                    maskCanvas.drawPath(p, maskPaint);
                }
            }
            else {
                strokePaint.setColor(col);
                strokePaint.setStrokeWidth(StrokeSize);
                // With no movement, a circle of diameter StrokeSize drawn with the stroke-style
                // paint stands in for the stroke.
                RectF ovalRect = new RectF(inputPoint.x - StrokeSize / 2, inputPoint.y - StrokeSize / 2, inputPoint.x + StrokeSize / 2, inputPoint.y + StrokeSize / 2);
                colorCanvas.drawOval(ovalRect, strokePaint);
                maskPaint.setColor(Color.WHITE);
                maskPaint.setStrokeWidth(StrokeSize);
                ovalRect = new RectF(inputPoint.x - StrokeSize / 2, inputPoint.y - StrokeSize / 2, inputPoint.x + StrokeSize / 2, inputPoint.y + StrokeSize / 2);
                maskCanvas.drawOval(ovalRect, maskPaint);
            }
        } else {
            // The radius halves per level: 40 from configure with limit 1 gives levels 20, 10, 5,
            // 2 and 1, since the first call already finds the list empty.
            if (brushRadius > settings.getLevelLimit()) {
                brushRadius /= 2;
                computeStrokes();
            } else {
                // The edge pass runs at most once per configure; the next empty call turns edges
                // off and returns -2.
                if (!edgeDrawn) {
                    edgeDrawn = true;

                    if (settings.isEdgeEnabled()) {
                        drawEdge(colorLayer, edgeLayer, strokeDirs, strokeDepths, settings.getEdgeStrength(), seedColor);
                    }
                } else {
                    settings.disableEdge();
                    rc = -2;
                }
            }
        }
        return rc;
    }

    // true when the current level has no candidates left but a finer level remains
    public final boolean isFinished() {
        return strokeCandidates.isEmpty() && brushRadius > settings.getLevelLimit();
    }

    /**
     * Limits to 0..255: 270 gives 255, -5 gives 0.
     */
    private static int clampColor(int value) {
        int minimum = (255 < value) ? 255 : value;
        return (0 > minimum) ? 0 : minimum;
    }

    /**
     * Native blend of colorLayer and blendLayer weighted by shadeLayer; skipped when no allowed
     * area was found.
     */
    public final void applyMask() {
        if (allowAreaSet) {
            applymask(colorLayer, blendLayer, shadeLayer);
        }
    }

    /**
     * Euclidean RGB distance ignoring alpha, from 0 up to about 441.7 for black against white.
     */
    private static float colorDistance(int c1, int c2) {
        int red = Color.red(c1) - Color.red(c2);
        int blue = Color.blue(c1) - Color.blue(c2);
        int green = Color.green(c1) - Color.green(c2);
        return (float) Math.sqrt(red * red + blue * blue + green * green);
    }

    /**
     * The copy lets later setLevelLimit, setStepCount and disableEdge calls leave the presets
     * untouched. With density 4 and PRESET_FINE_DETAIL, level limit 1 becomes 0 and is raised to
     * 1, step count 16 becomes 5, and the radius 10; a 960-pixel-wide image multiplies it by 4 to
     * 40.
     */
    public final void configure(BrushSettings brushsettings) {
        settings = new BrushSettings(brushsettings);

        int levelLimit = (int) (brushsettings.getLevelLimit() * density / 12.0);

        int stepCount = (int) (brushsettings.getStepCount() * density / 12.0);

        if (levelLimit <= 0)
            levelLimit = 1;

        if (stepCount <= 0)
            stepCount = 1;

        settings.setLevelLimit(levelLimit);
        settings.setStepCount(stepCount);
        brushRadius = settings.getStepCount() * 2;
        // Images narrower than 480 pixels keep the unscaled radius, since minSize must exceed 1.
        int minSize = source.getWidth() / 240;

        if (minSize > 1)
            brushRadius = (brushRadius * source.getWidth() / 240);

        // An empty list makes the next paintStep halve the radius and compute the first level.
        if (strokeCandidates == null)
            strokeCandidates = new Vector();
        else
            strokeCandidates.clear();

        // The edge pass may run again, and colour-map mode is switched off.
        edgeDrawn = false;
        colorMapMode = 0;
    }

    public final Bitmap getColorLayer() {
        return colorLayer;
    }

    /**
     * The step count and level limit are scaled by density/12 inside configure, once.
     */
    public final void randomizeSettings() {
        // Ranges: sizeRatio 1, 2 or 3, spacing 0..200, minSegments 0..15, levelLimit 1..3,
        // stepCount levelLimit to levelLimit+19, alpha 100..254, each jitter 0..0.5, edgeStrength
        // 0..200; edges are on about half the time and background fill about 80%.
        float sizeScale = (float) Math.random();
        float sizeRatio = (float) ((int) (Math.random() * 3) + 1.0);
        float flowX = (float) Math.random();
        float spacing = 200.0F * (float) Math.random();
        int minSegments = (int) (Math.random() * 16);
        // maxSegments is never below minSegments, so the colour-error test can always be reached.
        int maxSegments = (int) (Math.random() * 16 + minSegments);
        int stepCountLow = (int) (Math.random() * 20);
        int levelLimit = (int) (Math.random() * 3 + 1);
        int stepCount = stepCountLow + levelLimit;
        int alpha = (int) (Math.random() * 155 + 100);
        float jitterR = (float) (Math.random() * .5);
        float jitterG = (float) (Math.random() * .5);
        float jitterB = (float) (Math.random() * .5);
        boolean edgeEnabled = Math.random() > .5;
        float edgeStrength = (float) (Math.random() * 200);
        boolean fillBackground = Math.random() < .8;

        configure(new BrushSettings(sizeScale, sizeRatio, flowX, spacing, maxSegments, minSegments, stepCount, levelLimit, alpha, jitterR, jitterG, jitterB, edgeEnabled, edgeStrength, fillBackground));
    }

    public final Bitmap getEdgeLayer() {
        return edgeLayer;
    }

    /**
     * Coordinates outside colorLayer fall back to (0,0). blendLayer first takes a copy of
     * colorLayer, made before any white fill.
     */
    public final void beginStroke(int x, int y) {
        resetBlendLayer();

        // The fill covers all of colorLayer, erasing earlier painting and the photo.
        if (settings.isFillBackground()) {
            colorCanvas.drawARGB(255, 255, 255, 255);
        }

        if (x < 0 || x >= colorLayer.getWidth() || y < 0 || y >= colorLayer.getHeight()) {
            allowAreaSet = createAllowArea(allowMask, edgeLayer, 0, 0);
            // shadeLayer starts as a copy of the allowed-area mask.
            shadeCanvas.drawBitmap(allowMask, 0, 0, null);

            // In colour-map mode the shade copy is blurred by width/15 filtered half-size round
            // trips, e.g. 60 for a 900-pixel-wide image.
            if (colorMapMode > 0) {
                Paint paint = new Paint();

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                Bitmap tmpBitmap = Bitmap.createBitmap(colorLayer.getWidth() / 2, colorLayer.getHeight() / 2, Bitmap.Config.RGB_565);

                Canvas tmpBuffer = new Canvas(tmpBitmap);
                Rect imgSizeNew = new Rect(0, 0, colorLayer.getWidth(), colorLayer.getHeight());
                Rect imgSize2New = new Rect(0, 0, colorLayer.getWidth() / 2, colorLayer.getHeight() / 2);

                for (int i = 0; i < colorLayer.getWidth() / 15; i++) {
                    tmpBuffer.drawBitmap(shadeLayer, imgSizeNew, imgSize2New, paint);
                    shadeCanvas.drawBitmap(tmpBitmap, imgSize2New, imgSizeNew, paint);
                }

                tmpBitmap.recycle();
            }

            touchX = 0;
            touchY = 0;
            seedColor = edgeLayer.getPixel(touchX, touchY);
        } else {
            allowAreaSet = createAllowArea(allowMask, edgeLayer, x, y);
            shadeCanvas.drawBitmap(allowMask, 0, 0, null);

            if (colorMapMode > 0) {
                Paint paint = new Paint();

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                Bitmap tmpBitmap = Bitmap.createBitmap(colorLayer.getWidth() / 2, colorLayer.getHeight() / 2, Bitmap.Config.RGB_565);

                Canvas tmpBuffer = new Canvas(tmpBitmap);
                Rect imgSizeNew = new Rect(0, 0, colorLayer.getWidth(), colorLayer.getHeight());
                Rect imgSize2New = new Rect(0, 0, colorLayer.getWidth() / 2, colorLayer.getHeight() / 2);

                for (int i = 0; i < colorLayer.getWidth() / 15; i++) {
                    tmpBuffer.drawBitmap(shadeLayer, imgSizeNew, imgSize2New, paint);
                    shadeCanvas.drawBitmap(tmpBitmap, imgSize2New, imgSizeNew, paint);
                }

                tmpBitmap.recycle();
            }

            touchX = x;
            touchY = y;
            // Read after createAllowArea has run with the same point.
            seedColor = edgeLayer.getPixel(touchX, touchY);
        }
    }

    /**
     * Rebuilds the allowed area at the stored seed without the white fill, the shade blur or a new
     * seed colour.
     */
    public final void refreshAllowMask() {
        resetBlendLayer();
        allowAreaSet = createAllowArea(allowMask, edgeLayer, touchX, touchY);
    }

    /**
     * Overwrites blendLayer, and with it any result composeResult returned earlier.
     */
    public final void resetBlendLayer() {
        blendCanvas.drawBitmap(colorLayer, 0, 0, null);
    }

    /**
     * Copies blendLayer back over colorLayer; skipped if either is null.
     */
    public final void drawBlendLayer() {
        if (blendLayer != null && colorLayer != null)
            colorCanvas.drawBitmap(blendLayer, 0.0F, 0.0F, null);
    }

    /**
     * Builds the result in blendLayer and returns that same bitmap, so later resetBlendLayer or
     * beginStroke calls overwrite it. DARKEN keeps the smaller value per channel over the white
     * base, so colorLayer and secondOverlay darken each other, while overlay is drawn normally on
     * top; both overlays are stretched to full size.
     */
    public final Bitmap composeResult() {
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        blendCanvas.drawRect(0, 0, blendLayer.getWidth(), blendLayer.getHeight(), paint);
        blendCanvas.drawBitmap(colorLayer, 0, 0, darkenPaint);

        if (secondOverlay != null) {

            Rect imgSize = new Rect(0, 0, secondOverlay.getWidth(), secondOverlay.getHeight());
            Rect destSize = new Rect(0, 0, blendLayer.getWidth(), blendLayer.getHeight());

            blendCanvas.drawBitmap(secondOverlay, imgSize, destSize, darkenPaint);
        }

        if (overlay != null) {

            Rect imgSize = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
            Rect destSize = new Rect(0, 0, blendLayer.getWidth(), blendLayer.getHeight());

            blendCanvas.drawBitmap(overlay, imgSize, destSize, bitmapPaint);
        }

        return blendLayer;
    }

    /**
     * Starts colour-map mode: from now on every paintStep runs colorMap with this mode; 0 leaves
     * stroke mode on.
     */
    public final void startColorPass(int mode) {
        // Twice the level limit means the next empty-list paintStep halves it once to the limit
        // and computes one last level, e.g. limit 2 gives 4, then 2.
        brushRadius = settings.getLevelLimit() * 2;

        if (strokeCandidates == null)
            strokeCandidates = new Vector();
        else
            strokeCandidates.clear();

        edgeDrawn = false;
        colorMapMode = mode;
    }

    public final void setColorThreshold(int threshold) {
        colorThreshold = threshold;
    }

    /**
     * Only affects later configure calls.
     */
    public final void setDensity(int density) {
        this.density = density;
    }

    public final int getCandidateCount() {
        return strokeCandidates != null ? strokeCandidates.size() : 0;
    }
}
