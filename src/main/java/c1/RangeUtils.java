/*
 * Integer and float min/max helpers, range clamping, and builders that produce the a_2 and c_2
 * progression types through their factories.
 */
package c1;

import a1.k_2;

public abstract class RangeUtils extends d_2 {
    public static int max(int a, int b) {
        return a < b ? b : a;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    /**
     * Clamps by comparing against each bound in turn. For example, value 15 with range 0..10
     * returns 10, and -3 returns 0. A range where minimum equals maximum is allowed and always
     * returns that bound.
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue <= maximumValue) {
            return value < minimumValue ? minimumValue : (value > maximumValue ? maximumValue : value);
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
    }

    public static float coerceIn(float value, float minimumValue, float maximumValue) {
        if (minimumValue <= maximumValue) {
            return value < minimumValue ? minimumValue : (value > maximumValue ? maximumValue : value);
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
    }

    public static a_2 downTo(int start, int end) {
        return a_2.d.a(start, end, -1);
    }

    /**
     * The step passed in must be positive. Its sign is flipped when the source progression's c()
     * is zero or negative, so the new progression keeps the old direction.
     */
    public static a_2 step(a_2 progression, int step) {
        k_2.e(progression, "<this>");
        d_2.a(step > 0, Integer.valueOf(step));
        int first = progression.a();
        int last = progression.b();
        if (progression.c() <= 0) {
            step = -step;
        }
        return a_2.d.a(first, last, step);
    }

    public static c_2 until(int start, int end) {
        // If end were Integer.MIN_VALUE, end - 1 would wrap around to Integer.MAX_VALUE, so that
        // case returns c_2.e.a() instead.
        if (end <= Integer.MIN_VALUE) {
            return c_2.e.a();
        }
        return new c_2(start, end - 1);
    }
}
