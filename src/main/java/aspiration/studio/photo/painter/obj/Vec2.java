/*
 * A mutable 2D float vector: set, setXY and add change the instance and return it for chaining,
 * while subtract and midpoint return new vectors.
 */
package aspiration.studio.photo.painter.obj;

public final class Vec2 {

    private float coordX;
    private float coordY;

    public Vec2() {
    }

    public Vec2(Vec2 other) {
        coordX = other.coordX;
        coordY = other.coordY;
    }

    public Vec2(float x, float y) {
        coordX = x;
        coordY = y;
    }

    public final float getCoordX() {
        return coordX;
    }

    public final float getCoordY() {
        return coordY;
    }

    public final float length() {
        return (float) Math.sqrt((coordX * coordX) + (coordY * coordY));
    }

    public final Vec2 set(Vec2 other) {
        coordX = other.coordX;
        coordY = other.coordY;
        return this;
    }

    public final Vec2 setXY(float x, float y) {
        coordX = x;
        coordY = y;
        return this;
    }

    public final Vec2 add(Vec2 other) {
        coordX += other.coordX;
        coordY += other.coordY;
        return this;
    }

    public static Vec2 subtract(Vec2 v1, Vec2 v2) {
        return new Vec2(v1.coordX - v2.coordX, v1.coordY - v2.coordY);
    }

    public static Vec2 midpoint(Vec2 v1, Vec2 v2) {
        return new Vec2((v1.coordX + v2.coordX) / 2, (v1.coordY + v2.coordY) / 2);
    }

    /**
     * Difference of the two directions' atan2 angles in radians, not wrapped, so it lies in (-2π,
     * 2π); (1,0) then (0,1) gives π/2.
     */
    public static float angleBetween(Vec2 v1, Vec2 v2) {
        Vec2 vN1 = normalized(v1);
        Vec2 vN2 = normalized(v2);
        return (float) (Math.atan2(vN2.coordY, vN2.coordX) - Math.atan2(vN1.coordY, vN1.coordX));
    }

    /**
     * A zero-length vector normalises to (0,0), whose atan2 angle is 0, avoiding a division by
     * zero.
     */
    private static Vec2 normalized(Vec2 v) {
        float length = v.length();
        return length == 0 ? new Vec2() : new Vec2(v.coordX / length, v.coordY / length);
    }

    @Override
    public final String toString() {
        // Four decimals, formatted in the default locale.
        return String.format("(%.4f, %.4f)", coordX, coordY);
    }
}
