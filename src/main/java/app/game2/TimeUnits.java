package app.game2;

/**
 * Fixed-point helpers with 5 decimal places. toScaled(3) is 300000, and multiplyScaled(150000,
 * 200000) is 300000, i.e. 1.5 × 2 = 3.
 */
public final class TimeUnits
{
    private TimeUnits()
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

    public static final long subtract(long totalScaledValue, long totalRawValue)
    {
        return totalScaledValue - totalRawValue;
    }

    public static final long multiplyScaled(long elapsedScaledValue, long totalScaledValue)
    {
        return (elapsedScaledValue * totalScaledValue) / scale;
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static final long divideScaled(long totalScaledValue, long totalRawValue)
    {
        return (totalScaledValue * scale) / totalRawValue;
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
