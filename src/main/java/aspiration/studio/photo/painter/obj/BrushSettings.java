/*
 * Holds the parameters of one painting style as plain fields, with eight shared presets.
 * BrushPainter.configure copies a preset through the copy constructor and then changes level
 * limit, step count and the edge flag on that copy, so the shared presets keep the values written
 * here. Getters return the stored values unchanged.
 */
package aspiration.studio.photo.painter.obj;

/**
 * Parameters for one painting style.
 */
public final class BrushSettings {
    /**
     * Arguments run sizeScale, sizeRatio, flowX, spacing, maxSegments, minSegments, stepCount,
     * levelLimit, alpha, the three jitters, edgeEnabled, edgeStrength, fillBackground; maxSegments
     * comes before minSegments.
     */
    public static final BrushSettings PRESET_FINE_DETAIL = new BrushSettings(0.5F, 1.0F, 1.0F, 75F, 16, 4, 16, 1, 255, 0.2F, 0.2F, 0.2F, false, 0.0F, true);

    /**
     * maxSegments 0 means the segment loop in paintStep never runs, so this style paints only
     * dots, as does PRESET_EDGE_SHARP.
     */
    public static final BrushSettings PRESET_SOFT_BLEND = new BrushSettings(0.5F, 1.0F, 1.0F, 150F, 0, 0, 4, 1, 200, 0.7F, 0.7F, 0.7F, false, 0.0F, true);

    public static final BrushSettings PRESET_BROAD_WASH = new BrushSettings(0.5F, 2.0F, 1.5F, 350F, 24, 16, 4, 2, 125, 2F, 2F, 2F, false, 0.0F, true);

    /**
     * maxSegments and minSegments both at 2 allow one segment per stroke and never reach the
     * colour-error test.
     */
    public static final BrushSettings PRESET_EDGE_ACCENT = new BrushSettings(0.5F, 1.0F, 0.2F, 150F, 2, 2, 4, 4, 164, 0.5F, 0.5F, 0.5F, true, 80F,
            true);

    public static final BrushSettings PRESET_EDGE_SHARP = new BrushSettings(0.5F, 1.0F, 1.0F, 200F, 0, 0, 16, 16, 100, 0.1F, 0.1F, 0.1F, true,
            300F, true);

    public static final BrushSettings PRESET_SMALL_EDGE = new BrushSettings(0.5F, 1.0F, 1.0F, 50F, 10, 3, 8, 1, 255, 0.0F, 0.0F, 0.0F, true, 200F,
            true);

    public static final BrushSettings PRESET_MEDIUM_EDGE = new BrushSettings(0.5F, 1.0F, 1.0F, 100F, 16, 4, 16, 2, 100, 0.3F, 0.3F, 0.3F, true,
            100F, true);

    public static final BrushSettings PRESET_SOFT_SHADE = new BrushSettings(0.5F, 2.0F, 0.7F, 125F, 20, 10, 8, 2, 192, 0.4F, 0.4F, 0.4F, false,
            0.0F, true);

    private float sizeScale;
    private float sizeRatio;
    private float flowX;
    private float spacing;
    private int maxSegments;
    private int minSegments;
    private int stepCount;
    private int levelLimit;
    private int alpha;
    private float jitterR;
    private float jitterG;
    private float jitterB;
    private boolean edgeEnabled;
    private float edgeStrength;

    /**
     * Stores each value as given, without range checks.
     */
    public BrushSettings(float sizeScale, float sizeRatio, float flowX, float spacing, int maxSegments, int minSegments, int stepCount, int levelLimit, int alpha, 
                         float jitterR, float jitterG, float jitterB, boolean edgeEnabled, float edgeStrength, boolean fillBackground) {
        this.sizeScale = sizeScale;
        this.sizeRatio = sizeRatio;
        this.flowX = flowX;
        this.spacing = spacing;
        this.maxSegments = maxSegments;
        this.minSegments = minSegments;
        this.stepCount = stepCount;
        this.levelLimit = levelLimit;
        this.alpha = alpha;
        this.jitterR = jitterR;
        this.jitterG = jitterG;
        this.jitterB = jitterB;
        this.edgeEnabled = edgeEnabled;
        this.edgeStrength = edgeStrength;
        this.fillBackground = fillBackground;
    }

    /**
     * Copies every field, fillBackground included; BrushPainter relies on this to change a private
     * copy.
     */
    public BrushSettings(BrushSettings brushSettings) {
        sizeScale = brushSettings.sizeScale;
        sizeRatio = brushSettings.sizeRatio;
        flowX = brushSettings.flowX;
        spacing = brushSettings.spacing;
        maxSegments = brushSettings.maxSegments;
        minSegments = brushSettings.minSegments;
        stepCount = brushSettings.stepCount;
        levelLimit = brushSettings.levelLimit;
        alpha = brushSettings.alpha;
        jitterR = brushSettings.jitterR;
        jitterG = brushSettings.jitterG;
        jitterB = brushSettings.jitterB;
        edgeEnabled = brushSettings.edgeEnabled;
        edgeStrength = brushSettings.edgeStrength;
        fillBackground = brushSettings.fillBackground;
    }

    private boolean fillBackground;

    public final boolean isFillBackground() {
        return fillBackground;
    }

    /**
     * Only the setters and disableEdge change a settings object after construction; BrushPainter
     * calls them on its own copy.
     */
    public final void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public final int getStepCount() {
        return stepCount;
    }

    public final int getAlpha() {
        return alpha;
    }

    public final float getSizeScale() {
        return sizeScale;
    }

    public final float getSizeRatio() {
        return sizeRatio;
    }

    public final float getFlowX() {
        return flowX;
    }

    public final float getSpacing() {
        return spacing;
    }

    public final int getMinSegments() {
        return minSegments;
    }

    public final int getMaxSegments() {
        return maxSegments;
    }

    public final float getJitterR() {
        return jitterR;
    }

    public final float getJitterG() {
        return jitterG;
    }

    public final float getJitterB() {
        return jitterB;
    }

    /**
     * Called by paintStep after the edge pass; a later configure with the same preset enables
     * edges again, since it copies the unchanged preset.
     */
    public final void disableEdge() {
        edgeEnabled = false;
    }

    public final boolean isEdgeEnabled() {
        return edgeEnabled;
    }

    public final float getEdgeStrength() {
        return edgeStrength;
    }

    public final int getLevelLimit() {
        return levelLimit;
    }

    public final void setLevelLimit(int levelLimit) {
        this.levelLimit = levelLimit;
    }

}
