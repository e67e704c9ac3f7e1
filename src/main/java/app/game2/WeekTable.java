/*
 * Maps the current week of the year to a small packed value. currentWeekNumber counts weeks in GMT
 * from a Monday-based start, and valueAt picks a table entry by week number. bitField splits an
 * entry into four 2-bit fields, and the two currentWeek methods chain these for today.
 */
package app.game2;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class WeekTable
{

    /**
     * Week 1 starts on January 1 when that day is a Monday, and otherwise on the last Monday of
     * the previous December. The Calendar fields used are YEAR (1), MONTH (2), DAY_OF_MONTH (5)
     * and DAY_OF_WEEK (7), where 2 is MONDAY. Setting only the date keeps the current time of day,
     * so the difference is whole days. If January 1 is a Wednesday, week 1 starts on December 30,
     * and January 8 is 9 days later, giving 1 + 9 / 7 = 2.
     */
    public static final int currentWeekNumber()
    {
        Calendar calendar;
        long today = (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).getTime().getTime();
        calendar.set(2, 0);
        calendar.set(5, 1);
        if (calendar.get(7) != 2)
        {
            calendar.set(1, calendar.get(1) - 1);
            calendar.set(2, 11);
            calendar.set(5, 31);
            while (calendar.get(7) != 2)
            {
                calendar.set(5, calendar.get(5) - 1);
            }
        }
        int dayDiff;
        return 1 + (dayDiff = (int) ((today - calendar.getTime().getTime()) / 86400000L)) / 7;
    }

    /**
     * i must be at least 1: 0 gives index -1, which Vector.elementAt rejects with an exception.
     */
    public static final int valueAt(int i)
    {
        // Weeks are 1-based, so week 1 reads element 0; week 53 of a long year wraps to week 1.
        return ((Integer) values.elementAt((i - 1) % values.size())).intValue();
    }

    /**
     * Field 0 is bits 6..7, field 1 bits 4..5, field 2 bits 2..3, and any other field bits 0..1,
     * so the result is 0..3; for 180 (binary 10110100), fields 0 to 3 give 2, 3, 1 and 0.
     */
    public static final int bitField(int week, int field)
    {
        int value = valueAt(week);
        if (field == 0) value >>= 6;
        else if (field == 1) value >>= 4;
        else if (field == 2) value >>= 2;
        return value & 3;
    }

    public static final int currentWeekValue()
    {
        return valueAt(currentWeekNumber());
    }

    public static final int currentWeekBitField(int field)
    {
        return bitField(currentWeekNumber(), field);
    }

    /**
     * Holds 52 entries, one per week, filled once when the class loads.
     */
    private static final Vector values;

    static
    {
        values = new Vector();
        values.addElement(new Integer(5));
        values.addElement(new Integer(229));
        values.addElement(new Integer(21));
        values.addElement(new Integer(199));
        values.addElement(new Integer(160));
        values.addElement(new Integer(33));
        values.addElement(new Integer(133));
        values.addElement(new Integer(49));
        values.addElement(new Integer(123));
        values.addElement(new Integer(178));
        values.addElement(new Integer(185));
        values.addElement(new Integer(80));
        values.addElement(new Integer(154));
        values.addElement(new Integer(94));
        values.addElement(new Integer(236));
        values.addElement(new Integer(118));
        values.addElement(new Integer(77));
        values.addElement(new Integer(253));
        values.addElement(new Integer(171));
        values.addElement(new Integer(139));
        values.addElement(new Integer(240));
        values.addElement(new Integer(12));
        values.addElement(new Integer(234));
        values.addElement(new Integer(101));
        values.addElement(new Integer(58));
        values.addElement(new Integer(182));
        values.addElement(new Integer(204));
        values.addElement(new Integer(17));
        values.addElement(new Integer(69));
        values.addElement(new Integer(212));
        values.addElement(new Integer(128));
        values.addElement(new Integer(215));
        values.addElement(new Integer(0));
        values.addElement(new Integer(66));
        values.addElement(new Integer(145));
        values.addElement(new Integer(43));
        values.addElement(new Integer(148));
        values.addElement(new Integer(89));
        values.addElement(new Integer(157));
        values.addElement(new Integer(97));
        values.addElement(new Integer(109));
        values.addElement(new Integer(38));
        values.addElement(new Integer(163));
        values.addElement(new Integer(226));
        values.addElement(new Integer(247));
        values.addElement(new Integer(54));
        values.addElement(new Integer(72));
        values.addElement(new Integer(193));
        values.addElement(new Integer(250));
        values.addElement(new Integer(24));
        values.addElement(new Integer(115));
        values.addElement(new Integer(208));
        System.out.println(values.size());
    }
}
