/*
 * Lets the user arrange bitmaps and text items on a coloured background by touch. Each item's data
 * lives in parallel lists at one index, and a single selection index spans both kinds: values
 * below bitmaps.size() are bitmaps, the rest are texts shifted by that size, and -1 means none.
 * onTouch feeds a touch tracker and a gesture detector, selects the item under the touch, and
 * updates its position, scale or rotation; onDraw then rebuilds that item's matrix and paints all
 * bitmaps, then all texts. In delete mode a touch opens a confirmation dialog whose listeners
 * remove the item, and a tap on empty space opens a background colour picker.
 */
package aspiration.studio.photo.painter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import aspiration.studio.photo.painter.Strings;
import aspiration.studio.photo.painter.TypefaceCache;
import aspiration.studio.photo.painter.ColorPickerSimpleCallback;
import aspiration.studio.photo.painter.ColorPickerSimpleDialog;
import aspiration.studio.photo.painter.obj.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own touch listener, gesture listener and colour-picker callback, so all input
 * and dialog results arrive at this one object.
 */
public final class ImageEditorView extends View implements
        GestureDetector.OnGestureListener, View.OnTouchListener, ColorPickerSimpleCallback {

    /**
     * Interface: Object organization
     */
    // a midpoint of multi-touch resulted from interaction with an object, or the touch point near an object would be
    // retrieved and used as below
    private Vec2 pivotPoint = new Vec2();
    // organize the bitmap objects by their references (i.e. an entry in bitmaps corresponds to the entry
    // in bitmapMatrices with the same index). The whole array refers to the "virtual object"
    final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Every bitmap list holds one entry per bitmap at the same index. addBitmap, removeBitmap and
     * onSingleTapUp change all seven lists together, and any new list must be handled in all
     * three. Width and height are read once when the bitmap is added; they give the untransformed
     * rectangle used for the matrix centre and for hit testing.
     */
    final List<Integer> bitmapWidths = new ArrayList<>();
    final List<Integer> bitmapHeights = new ArrayList<>();
    List<Matrix> bitmapMatrices = new ArrayList<>();
    List<Vec2> bitmapPositions = new ArrayList<>();
    List<Float> bitmapScales = new ArrayList<>();
    List<Float> bitmapRotations = new ArrayList<>();
    /**
     * The ten text lists follow the same one-index rule, which addText, removeText and
     * onSingleTapUp keep.
     */
    final List<Path> textPaths = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    private final List<Integer> textColors = new ArrayList<>();
    final List<Integer> textWidths = new ArrayList<>();
    final List<Integer> textHeights = new ArrayList<>();
    /**
     * Each bound is the rectangle (0, 0, width, height) in the text's own space. findItemAt maps
     * it through the text's matrix for hit testing.
     */
    List<Rect> textBounds = new ArrayList<>();
    List<Matrix> textMatrices = new ArrayList<>();
    List<Vec2> textPositions = new ArrayList<>();
    List<Float> textScales = new ArrayList<>();
    List<Float> textRotations = new ArrayList<>();
    /**
     * Updated first on every touch event. Its point count, current and start points, delta and
     * vectors drive selection, dragging, scaling and rotation.
     */
    private TouchPointTracker touchTracker = new TouchPointTracker();
    /**
     * Holds a combined index into the bitmaps followed by the texts, or -1 for none. The
     * constructor sets -1 before adding the first bitmap, and the delete listeners read this value
     * after their dialog closes.
     */
    int selectedIndex = 0;
    // 20000: move/scale/rotate objects, 20001: delete objects
    private int mode = 20000;
    /**
     * Handed to the colour picker as its starting colour and replaced when the picker is
     * confirmed.
     */
    private int backgroundColor = Color.BLACK;
    // this pair of variables store the two touch points for display of debugging lines
    private Vec2 firstTouch = null, secondTouch = null;
    // this pair of variables store the two starting points prior to current touch action (same use as above)
    private Vec2 firstStart = null, secondStart = null;
    /**
     * Implementation: functional objects
     */
    private Context context;
    /**
     * bitmapPaint also draws the touch markers in onDraw, which changes its colour there.
     * textPaint's text size is the base size that addText measures with and that onDraw scales for
     * each item.
     */
    private Paint bitmapPaint, textPaint;
    private GestureDetector gestureDetector;

    public ImageEditorView(Context context, Bitmap inputBitmap) {
        super(context);
        // setLayerType exists only from API 11, hence the version guard; older devices keep the
        // default rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.context = context;

        //Insert intrinsic objects
        selectedIndex = -1;
        // The input bitmap becomes index 0, the bottom-most item. It must not be null, because
        // addBitmap reads its width and height.
        addBitmap(inputBitmap);

        // initialize bitmap paint
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // initialize text drawing
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);

        Typeface tmpTypeface = TypefaceCache.getTypeface(this.context, "fonts/bira.ttf");
        // When the font cannot be loaded, the paint keeps its default typeface.
        if (tmpTypeface != null)
            textPaint.setTypeface(tmpTypeface);

        // The Button is created only to read its default text size. Doubling that gives the base
        // text size, which fixes each text's cell width and height when the text is added.
        float textSize = new Button(this.context).getTextSize() * 2;
        textPaint.setTextSize(textSize);

        // set enable drawing cache
        this.setDrawingCacheEnabled(true);

        // handle gesture detection
        this.gestureDetector = new GestureDetector(this);
        // The gesture detector receives events only from onTouch, and only in move mode.
        this.setOnTouchListener(this);

        // set view background
        this.setBackgroundColor(backgroundColor);
    }

    /**
     * Interface
     */
    public final void addBitmap(Bitmap addBitmap) {
        // The new bitmap's matrix moves the bitmap's centre to the origin, rotates, scales, then
        // moves it to its position, the same order onDraw uses. A 1000 by 800 bitmap gets position
        // (500, 400) and scale 0.6, so it shows as 600 by 480 centred at (500, 400), tilted by the
        // random rotation.
        bitmaps.add(addBitmap);
        bitmapWidths.add(addBitmap.getWidth());
        bitmapHeights.add(addBitmap.getHeight());
        bitmapMatrices.add(new Matrix());
        bitmapPositions.add(new Vec2());
        // This uses integer division, so an odd width of 801 gives an x of 400.
        bitmapPositions.get(bitmapPositions.size() - 1).setXY(addBitmap.getWidth() / 2, addBitmap.getHeight() / 2);
        bitmapScales.add(0.6f);
        bitmapRotations.add((float) (Math.random() - 0.5));// random initial rotation within (-0.5, 0.5) radians
        // bitmapPositions.size() - 1 is the new entry's index, because every list has just grown
        // by one.
        bitmapMatrices.get(bitmapPositions.size() - 1).reset();
        bitmapMatrices.get(bitmapPositions.size() - 1).postTranslate(
                -(float) bitmapWidths.get(bitmapPositions.size() - 1) / 2, -(float) bitmapHeights.get(bitmapPositions.size() - 1) / 2);
        bitmapMatrices.get(bitmapPositions.size() - 1).postRotate(toDegrees(bitmapRotations.get(bitmapPositions.size() - 1)));
        bitmapMatrices.get(bitmapPositions.size() - 1).postScale(
                bitmapScales.get(bitmapPositions.size() - 1), bitmapScales.get(bitmapPositions.size() - 1));
        bitmapMatrices.get(bitmapPositions.size() - 1).postTranslate(
                bitmapPositions.get(bitmapPositions.size() - 1).getCoordX(), bitmapPositions.get(bitmapPositions.size() - 1).getCoordY());
        this.invalidate();
    }

    /**
     * Appends one entry to each text list. The cell width is 1.1 times the measured text width and
     * the height is the paint's text size, both truncated to whole pixels; a text measuring 200
     * pixels gets a 220-pixel-wide cell. The cell starts centred at half its own size, at scale
     * 1.0.
     */
    public final void addText(String addText, int addTextColor) {
        texts.add(addText);
        textColors.add(addTextColor);
        textMatrices.add(new Matrix());
        // Use 1.1f to set cell width to be slightly wider than measurement
        int textWidth = (int) (1.1f * textPaint.measureText(addText));
        // set cell height to be consistent with text size
        int textHeight = (int) textPaint.getTextSize();

        textWidths.add(textWidth);
        textHeights.add(textHeight);

        Path tmpPath = new Path();
        // run the path horizontally through the vertical middle of the text cell
        tmpPath.moveTo(0, textHeight / 2);
        tmpPath.lineTo(textWidth, textHeight / 2);
        textPaths.add(tmpPath);
        // The hit-test rectangle in the text's own space matches the cell just measured.
        Rect tmpRect = new Rect(0, 0, textWidth, textHeight);
        textBounds.add(tmpRect);
        textPositions.add(new Vec2());
        textPositions.get(textPositions.size() - 1).setXY(textWidth / 2, textHeight / 2);
        textScales.add(1.0f);
        textRotations.add((float) (Math.random() - 0.5));// random initial rotation within (-0.5, 0.5) radians
        // The matrix is built in the same order as for bitmaps: centre to origin, rotate, scale,
        // move to position.
        textMatrices.get(textPositions.size() - 1).reset();
        textMatrices.get(textPositions.size() - 1).postTranslate(-(float) textWidths.get(textPositions.size() - 1) / 2,
                -(float) textHeights.get(textPositions.size() - 1) / 2);
        textMatrices.get(textPositions.size() - 1).postRotate(toDegrees(textRotations.get(textPositions.size() - 1)));
        textMatrices.get(textPositions.size() - 1).postScale(
                textScales.get(textPositions.size() - 1), textScales.get(textPositions.size() - 1));
        textMatrices.get(textPositions.size() - 1).postTranslate(
                textPositions.get(textPositions.size() - 1).getCoordX(), textPositions.get(textPositions.size() - 1).getCoordY());
        this.invalidate();
    }

    /**
     * Takes the combined index, which equals the bitmap index because bitmaps come first. The int
     * argument selects List.remove(int), so the Integer lists lose the entry at that index rather
     * than a matching value. An index outside the lists throws IndexOutOfBoundsException.
     */
    final void removeBitmap(int indexTmp) {
        bitmaps.remove(indexTmp);
        bitmapWidths.remove(indexTmp);
        bitmapHeights.remove(indexTmp);
        bitmapMatrices.remove(indexTmp);
        bitmapPositions.remove(indexTmp);
        bitmapScales.remove(indexTmp);
        bitmapRotations.remove(indexTmp);
        this.invalidate();
    }

    /**
     * Takes an index into the text lists, not the combined index; DeleteTextListener subtracts
     * bitmaps.size() before calling. All ten lists lose the same index, including textBounds and
     * textPaths.
     */
    final void removeText(int removeIndex) {
        texts.remove(removeIndex);
        textColors.remove(removeIndex);
        textWidths.remove(removeIndex);
        textHeights.remove(removeIndex);
        textMatrices.remove(removeIndex);
        textPositions.remove(removeIndex);
        textScales.remove(removeIndex);
        textRotations.remove(removeIndex);
        textBounds.remove(removeIndex);
        textPaths.remove(removeIndex);
        this.invalidate();
    }

    public final int bitmapCount() {
        return bitmaps.size();
    }

    public final int textCount() {
        return texts.size();
    }

    /**
     * Matrix rotations take degrees while the rotation lists hold radians; for example, 0.5
     * radians becomes about 28.65 degrees.
     */
    private static float toDegrees(float radians) {
        return (float) (radians * 180.0 / Math.PI);
    }

    /**
     * Implementation
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        // Only the selected item's matrix is rebuilt here, from its position, scale and rotation.
        // Every other item is drawn with the matrix it already has, which addBitmap, addText and
        // the snapping in onTouch keep up to date.
        super.onDraw(canvas);
        // the following generates the current transform matrix for the object selected.
        // if no object is selected, the code is ignored
        if (selectedIndex >= 0) {
            // The combined index is split here: with 2 bitmaps, index 1 is bitmap 1 and index 3 is
            // text 1.
            if (selectedIndex < bitmaps.size()) {
                bitmapMatrices.get(selectedIndex).reset();
                bitmapMatrices.get(selectedIndex).postTranslate(-(float) bitmapWidths.get(selectedIndex) / 2, -(float) bitmapHeights.get(selectedIndex) / 2);
                bitmapMatrices.get(selectedIndex).postRotate(toDegrees(bitmapRotations.get(selectedIndex)));
                bitmapMatrices.get(selectedIndex).postScale(bitmapScales.get(selectedIndex), bitmapScales.get(selectedIndex));
                bitmapMatrices.get(selectedIndex).postTranslate(bitmapPositions.get(selectedIndex).getCoordX(), bitmapPositions.get(selectedIndex).getCoordY());
            } else {
                textMatrices.get(selectedIndex - bitmaps.size()).reset();
                textMatrices.get(selectedIndex - bitmaps.size()).postTranslate(-(float) textWidths.get(selectedIndex - bitmaps.size()) / 2, -(float) textHeights.get(selectedIndex - bitmaps.size()) / 2);
                textMatrices.get(selectedIndex - bitmaps.size()).postRotate(toDegrees(textRotations.get(selectedIndex - bitmaps.size())));
                textMatrices.get(selectedIndex - bitmaps.size()).postScale(textScales.get(selectedIndex - bitmaps.size()), textScales.get(selectedIndex - bitmaps.size()));
                textMatrices.get(selectedIndex - bitmaps.size()).postTranslate(textPositions.get(selectedIndex - bitmaps.size()).getCoordX(), textPositions.get(selectedIndex - bitmaps.size()).getCoordY());
            }
        }

        // Bitmaps are painted in list order and all texts after them, so later entries cover
        // earlier ones and any text covers every bitmap.
        for (int i = 0; i < bitmaps.size(); i++) {
            canvas.drawBitmap(bitmaps.get(i), bitmapMatrices.get(i), bitmapPaint);
        }
        for (int i = 0; i < texts.size(); i++) {
            // apply the text's matrix to a copy of its path, and draw along the transformed path
            Path tmpPath = new Path(textPaths.get(i));
            tmpPath.transform(textMatrices.get(i));
            // set the font to be larger accordingly
            float textSize = textPaint.getTextSize();
            // The path copy is already scaled by the matrix, so only the glyph size still has to
            // follow the scale. A scale of 1.5 on a 40-pixel base size draws 60-pixel glyphs.
            textPaint.setTextSize(textSize * textScales.get(i));
            textPaint.setColor(textColors.get(i));
            // draw onto canvas
            canvas.drawTextOnPath(texts.get(i), tmpPath, textWidths.get(i) / 20, textHeights.get(i) / 2, textPaint);
            // recover the font size
            textPaint.setTextSize(textSize);
        }
        // draw debugging line and touch points
        try {
            // Drawing stops at the first null point. With one finger only the first marker
            // appears, and the lines appear only when this event set both touch points and both
            // start points.
            bitmapPaint.setColor(0xFF007F00);
            canvas.drawCircle(firstTouch.getCoordX(), firstTouch.getCoordY(), 32f, bitmapPaint);
            bitmapPaint.setColor(0xFF7F0000);
            canvas.drawCircle(secondTouch.getCoordX(), secondTouch.getCoordY(), 32f, bitmapPaint);
            bitmapPaint.setColor(Color.RED);
            canvas.drawLine(firstStart.getCoordX(), firstStart.getCoordY(), secondStart.getCoordX(), secondStart.getCoordY(), bitmapPaint);
            bitmapPaint.setColor(Color.GREEN);
            canvas.drawLine(firstTouch.getCoordX(), firstTouch.getCoordY(), secondTouch.getCoordX(), secondTouch.getCoordY(), bitmapPaint);
        } catch (NullPointerException e) {
            // points are null when there is nothing to show
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // handle touch events here
        firstTouch = null;
        secondTouch = null;
        firstStart = null;
        secondStart = null;
        try {
            // The tracker is updated before any branch reads it, so counts and points describe
            // this event.
            touchTracker.update(event);

            // In move mode the gesture detector sees every event first. On a finger lift,
            // onSingleTapUp therefore runs before the up branch below clears the selection.
            if (mode == 20000) {
                // Dragging moves the selected object, two fingers scale and rotate it

                // handle gesture tracking
                gestureDetector.onTouchEvent(event);

                // This line handles a single touch or the first touch by user
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ||
                        event.getAction() == MotionEvent.ACTION_DOWN) {
                    // handle touch differently for different number of touches
                    if (touchTracker.pointCount() == 1) {
                        // each touch point causes selection test
                        pivotPoint = touchTracker.currentPoint(0);
                    } else if (touchTracker.pointCount() == 2) {
                        // With two fingers the pivot is their midpoint, so the item under the
                        // midpoint is selected. With three or more fingers the pivot keeps its
                        // previous value.
                        firstTouch = touchTracker.currentPoint(0);
                        secondTouch = touchTracker.currentPoint(1);
                        pivotPoint = Vec2.midpoint(firstTouch, secondTouch);
                    }
                    // generate the selected object
                    selectedIndex = findItemAt(pivotPoint);
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    // Any finger lifting clears the selection, even while another finger stays
                    // down. A two-finger gesture therefore ends at the first lift, and the next
                    // event falls into the snapping branch.
                    selectedIndex = -1;
                }
                // While nothing is selected, every object's rotation is snapped to a right angle
                // on each event. onDraw rebuilds only a selected object's matrix, so each matrix
                // is turned here by the snap, about the object's centre.
                if (selectedIndex < 0) {
                    // For example, a bitmap at 0.07 radians (about 4 degrees) snaps to 0. Its
                    // matrix is then pre-rotated by about -4 degrees about (width / 2, height / 2)
                    // in the bitmap's own space, which matches changing the rotate step of the
                    // centre-rotate-scale-move order.
                    for (int i = 0; i < bitmaps.size(); i++) {
                        float snapped = snapAngle(bitmapRotations.get(i));
                        bitmapMatrices.get(i).preRotate(toDegrees(snapped - bitmapRotations.get(i)), bitmapWidths.get(i) / 2f, bitmapHeights.get(i) / 2f);
                        bitmapRotations.set(i, snapped);
                    }

                    // Texts snap the same way, about the centre of each text cell.
                    for (int i = 0; i < texts.size(); i++) {
                        float snapped = snapAngle(textRotations.get(i));
                        textMatrices.get(i).preRotate(toDegrees(snapped - textRotations.get(i)), textWidths.get(i) / 2f, textHeights.get(i) / 2f);
                        textRotations.set(i, snapped);
                    }
                } else {
                    // One finger drags the item: its position gains the tracker's delta, and
                    // onDraw rebuilds the matrix from the new position after the invalidate below.
                    if (touchTracker.pointCount() == 1) {
                        firstTouch = touchTracker.currentPoint(0);
                        firstStart = touchTracker.startPoint(0);
                        // push the object selected by adding up the displacement vector
                        if (selectedIndex >= bitmaps.size()) {
                            textPositions.get(selectedIndex - bitmaps.size()).add(touchTracker.delta());
                        } else {
                            bitmapPositions.get(selectedIndex).add(touchTracker.delta());
                        }
                    } else if (touchTracker.pointCount() == 2) {
                        firstTouch = touchTracker.currentPoint(0);
                        firstStart = touchTracker.startPoint(0);
                        secondTouch = touchTracker.currentPoint(1);
                        secondStart = touchTracker.startPoint(1);
                        // update scaling and rotation of the selected object here

                        // use current and start vector for evaluating scaling and rotation
                        Vec2 tmpCurrentVector = touchTracker.currentVector();
                        Vec2 tmpStartVector = touchTracker.startVector();

                        // Scale is multiplied by the ratio of finger distances: 100 pixels at the
                        // start and 150 now give a factor of 1.5. A zero start length skips
                        // scaling, which avoids dividing by zero.
                        float tmpCurrentLength = tmpCurrentVector.length();
                        float tmpStartLength = tmpStartVector.length();
                        // evaluate scale
                        if (tmpStartLength != 0) {
                            if (selectedIndex >= bitmaps.size()) {
                                textScales.set(selectedIndex - bitmaps.size(),
                                        textScales.get(selectedIndex - bitmaps.size()) * tmpCurrentLength / tmpStartLength);
                            } else {
                                bitmapScales.set(selectedIndex, bitmapScales.get(selectedIndex) * tmpCurrentLength / tmpStartLength);
                            }
                        }
                        //evaluate rotation
                        if (selectedIndex >= bitmaps.size()) {
                            // Rotation stays in radians and changes by the angle Vec2.angleBetween
                            // gives between the current and start finger vectors.
                            textRotations.set(selectedIndex - bitmaps.size(), textRotations.get(selectedIndex - bitmaps.size()) -
                                    Vec2.angleBetween(tmpCurrentVector, tmpStartVector));
                        } else {
                            bitmapRotations.set(selectedIndex, bitmapRotations.get(selectedIndex) -
                                    Vec2.angleBetween(tmpCurrentVector, tmpStartVector));
                        }
                    }
                }
                // Redraw after every move-mode event, whether an item moved or rotations were
                // snapped.
                this.invalidate();

            } else if (mode == 20001) {
                // Delete the touched object after confirmation
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ||
                        event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Delete mode reacts only to a single-finger down. The dialog cannot be
                    // dismissed by back or an outside touch, so one of its buttons must run.
                    // selectedIndex stays set until then, and the confirm listeners remove that
                    // item and reset the index to -1.
                    if (touchTracker.pointCount() == 1) {
                        // each touch point causes selection test
                        pivotPoint = touchTracker.currentPoint(0);
                        selectedIndex = findItemAt(pivotPoint);
                        if (selectedIndex >= 0) {
                            if (selectedIndex >= bitmaps.size()) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                dialogBuilder.setMessage(Strings.deleteTextMessage);
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setPositiveButton(Strings.confirmDeleteLabel, new DeleteTextListener(this));
                                dialogBuilder.setNegativeButton(Strings.cancelLabel, new CancelTextDeleteListener(this));
                                AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.show();
                            } else {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                dialogBuilder.setMessage(Strings.deleteBitmapMessage);
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setPositiveButton(Strings.confirmDeleteLabel, new DeleteBitmapListener(this));
                                dialogBuilder.setNegativeButton(Strings.cancelLabel, new CancelBitmapDeleteListener(this));
                                AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }

        // Every event is reported as handled, so the view keeps receiving the rest of each
        // gesture. Any Throwable raised above is caught and dropped, leaving state as it was at
        // the throw.
        return true;
    }

    // snaps an angle in radians to 0, 90, 180 or 270 degrees when within 5 degrees of it
    private static float snapAngle(float angle) {
        // Converts to degrees and wraps once: -0.05 radians is about -2.9 degrees, becomes 357.1
        // and snaps to 0. Because only one wrap is done, 800 degrees becomes 440 and is returned
        // unsnapped. Angles outside the 5-degree windows keep their direction, so -1 radian comes
        // back as about 5.28 radians.
        float returnAngle = (float) (angle * 180.0f / Math.PI);
        if (returnAngle < 0) returnAngle += 360.0f;
        if (returnAngle > 360) returnAngle -= 360.0f;
        if (returnAngle < 5 || returnAngle > 355) returnAngle = 0;
        if (returnAngle > 85 && returnAngle < 95) returnAngle = 90;
        if (returnAngle > 175 && returnAngle < 185) returnAngle = 180;
        if (returnAngle > 265 && returnAngle < 275) returnAngle = 270;
        return (float) (returnAngle * Math.PI / 180.0f);
    }

    /**
     * onTouch handles 20000 (move) and 20001 (delete). With any other value, touches still reach
     * the tracker but nothing is selected or changed.
     */
    public final void setMode(int editorMode) {
        this.mode = editorMode;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        // Hit-tests the pivot stored by the last down event rather than the tap's own coordinates.
        selectedIndex = findItemAt(pivotPoint);
        if (selectedIndex >= 0) {
            if (selectedIndex < bitmaps.size()) {
                // Raising to the top: the entries are appended by reference, so the same Matrix
                // and Vec2 objects move. They are then removed at the old index, which still holds
                // the original because appending does not shift it. A bitmap goes to the end of
                // the bitmaps and so stays below all texts.
                int tmpIndex = selectedIndex;
                //if bitmap selected, make a copy of this one and remove from original; in this way, the selected image would be ensured to be at the top
                bitmaps.add(bitmaps.get(tmpIndex));
                bitmapWidths.add(bitmapWidths.get(tmpIndex));
                bitmapHeights.add(bitmapHeights.get(tmpIndex));
                bitmapMatrices.add(bitmapMatrices.get(tmpIndex));
                bitmapPositions.add(bitmapPositions.get(tmpIndex));
                bitmapScales.add(bitmapScales.get(tmpIndex));
                bitmapRotations.add(bitmapRotations.get(tmpIndex));
                bitmaps.remove(tmpIndex);
                bitmapWidths.remove(tmpIndex);
                bitmapHeights.remove(tmpIndex);
                bitmapMatrices.remove(tmpIndex);
                bitmapPositions.remove(tmpIndex);
                bitmapScales.remove(tmpIndex);
                bitmapRotations.remove(tmpIndex);
                this.invalidate();
            } else {
                // The text is moved to the end of the text lists, the topmost place in drawing and
                // hit testing.
                int tmpIndex = selectedIndex - bitmaps.size();
                //if text selected, make a copy of this one and remove from original; in this way, the selected text would be ensured to be at the top
                texts.add(texts.get(tmpIndex));
                textColors.add(textColors.get(tmpIndex));
                textWidths.add(textWidths.get(tmpIndex));
                textHeights.add(textHeights.get(tmpIndex));
                textMatrices.add(textMatrices.get(tmpIndex));
                textPositions.add(textPositions.get(tmpIndex));
                textScales.add(textScales.get(tmpIndex));
                textRotations.add(textRotations.get(tmpIndex));
                textBounds.add(textBounds.get(tmpIndex));
                textPaths.add(textPaths.get(tmpIndex));
                texts.remove(tmpIndex);
                textColors.remove(tmpIndex);
                textWidths.remove(tmpIndex);
                textHeights.remove(tmpIndex);
                textMatrices.remove(tmpIndex);
                textPositions.remove(tmpIndex);
                textScales.remove(tmpIndex);
                textRotations.remove(tmpIndex);
                textBounds.remove(tmpIndex);
                textPaths.remove(tmpIndex);
                this.invalidate();
            }
        } else {
            // A tap on empty space opens the colour picker at the current background colour, and
            // this view receives the result.
            ColorPickerSimpleDialog colorPickerSimple = new ColorPickerSimpleDialog(context, backgroundColor, this);
            colorPickerSimple.refresh();
            colorPickerSimple.show();
        }
        // onTouch ignores the detector's result, so this return value has no effect.
        return false;
    }

    private int findItemAt(Vec2 touchPoint) {
        // Also writes the selection field, and callers assign the same result back to it.
        selectedIndex = -1;
        // texts lie above bitmaps, so they are tested first; within each list the topmost (last) entry wins
        // scan for texts first
        for (int i = texts.size() - 1; i >= 0; i--) {
            // mapRect gives the axis-aligned box around the transformed rectangle, so on a rotated
            // item a touch just outside a corner can still hit.
            RectF rectFPrior = new RectF(textBounds.get(i));
            textMatrices.get(i).mapRect(rectFPrior);
            boolean containPoint = rectFPrior.contains(touchPoint.getCoordX(), touchPoint.getCoordY());
            if (containPoint) {
                // This is a combined index: text 1 with three bitmaps gives 4.
                selectedIndex = bitmaps.size() + i;
                break;
            }
        }
        if (selectedIndex < 0) {
            // Bitmaps are tested only when no text was hit, again from the last (topmost) entry
            // down.
            for (int i = bitmaps.size() - 1; i >= 0; i--) {
                RectF rectFPrior = new RectF(0, 0, bitmapWidths.get(i), bitmapHeights.get(i));
                bitmapMatrices.get(i).mapRect(rectFPrior);
                boolean containPoint = rectFPrior.contains(touchPoint.getCoordX(), touchPoint.getCoordY());
                if (containPoint) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        return selectedIndex;
    }

    /**
     * The remaining gesture callbacks do nothing, and onTouch does not read their return values.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final void onColorPickerCancelled(ColorPickerSimpleDialog dialog) {

        // Cancelling leaves the background colour unchanged.
        dialog.dismiss();
    }

    @Override
    public final void onColorPickerConfirmed(ColorPickerSimpleDialog dialog, int color) {

        // store the chosen background color
        backgroundColor = color;
        // The stored colour also becomes the picker's starting colour next time.
        dialog.dismiss();

        // apply the new background color
        this.setBackgroundColor(backgroundColor);
        this.invalidate();
    }
}
