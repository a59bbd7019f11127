package aspiration.studio.photo.painter.ui;

import android.view.MotionEvent;

import aspiration.studio.photo.painter.obj.Vec2;

/**
 * Tracks the first two fingers of a gesture. The start points are the points of the previous
 * event, so delta and the start vector describe the change since then; a finger going down or up
 * starts afresh with the start points equal to the current ones.
 */
final class TouchPointTracker {

    private final Vec2[] currentPoints = {new Vec2(), new Vec2()};
    private final Vec2[] startPoints = {new Vec2(), new Vec2()};
    private int pointCount = 0;

    final void update(MotionEvent event) {
        int action = event.getActionMasked();
        // a lifted finger is still reported by its up event, but no longer counts as down
        int liftedIndex = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                ? event.getActionIndex() : -1;
        // The previous event's points become the start points before the current ones are
        // overwritten.
        startPoints[0].set(currentPoints[0]);
        startPoints[1].set(currentPoints[1]);
        pointCount = 0;
        // Only the first two fingers that are still down are kept; any third finger is ignored.
        for (int i = 0; i < event.getPointerCount() && pointCount < 2; i++) {
            if (i != liftedIndex) {
                currentPoints[pointCount++].setXY(event.getX(i), event.getY(i));
            }
        }
        // When a finger goes down or up, delta and the vectors are reset to zero, so the change in
        // finger count never reads as a jump.
        if (action != MotionEvent.ACTION_MOVE) {
            startPoints[0].set(currentPoints[0]);
            startPoints[1].set(currentPoints[1]);
        }
    }

    final int pointCount() {
        return pointCount;
    }

    /**
     * Index 1 holds a live point only when pointCount is 2; otherwise it keeps a value from an
     * earlier event.
     */
    final Vec2 currentPoint(int index) {
        // Copies are returned, so callers cannot change the tracked points.
        return new Vec2(currentPoints[index]);
    }

    final Vec2 startPoint(int index) {
        return new Vec2(startPoints[index]);
    }

    // the first finger's move since the previous event
    final Vec2 delta() {
        return Vec2.subtract(currentPoints[0], startPoints[0]);
    }

    // from the first finger to the second
    final Vec2 currentVector() {
        return Vec2.subtract(currentPoints[1], currentPoints[0]);
    }

    final Vec2 startVector() {
        return Vec2.subtract(startPoints[1], startPoints[0]);
    }
}
