/*
 * Keeps decimal values as longs multiplied by 100000; multiplication divides the raw product back
 * down, and division scales the dividend up first, both truncating toward zero.
 */
package app.game2;

/**
 * Fixed-point helpers with 5 decimal places. toScaled(3) is 300000, and multiplyScaled(150000,
 * 200000) is 300000, i.e. 1.5 × 2 = 3.
 */
public final class FixedPoint
{
    private FixedPoint()
    {
    }

    public static final long toScaled(long raw)
    {
        return raw * scale;
    }

    public static final long fromScaled(long scaled)
    {
        return scaled / scale;
    }

    public static final long subtract(long left, long right)
    {
        return left - right;
    }

    public static final long multiplyScaled(long left, long right)
    {
        // The raw product carries the scale twice, so one division removes the extra factor.
        return (left * right) / scale;
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static final long divideScaled(long left, long right)
    {
        // Scaling the dividend first keeps five places: 300000 × 100000 / 200000 gives 150000,
        // which is 1.5.
        return (left * scale) / right;
    }
    public static final long power(int base, int exponent)
    {
        int r = 1;
        for(int idx = 0; idx < exponent; idx++)
            r *= base;
        return r;
    }

    private static final long scale;
    static {
        scale = power(10, 5);
    }
}
