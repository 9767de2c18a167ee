/*
 * Computes when the log file should roll next by rounding the given moment down to the current
 * period and stepping one period ahead. The calendar's time zone and locale decide the boundaries,
 * including the first day of the week.
 */
package alrarix.util.logging;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar that gives the start of the next period (minute, hour, half day, day, week, month)
 * for DailyFileAppender; type is one of DailyFileAppender.TOP_OF_*.
 */
class RollingCalendar extends GregorianCalendar
{
    /**
     * getNextCheckMillis throws IllegalStateException for any type its switch does not list.
     */
    int type = DailyFileAppender.TOP_OF_TROUBLE;

    RollingCalendar()
    {
        super();
    }

    RollingCalendar(TimeZone tz, Locale locale)
    {
        super(tz, locale);
    }

    void setType(int type)
    {
        this.type = type;
    }

    /**
     * Calling this overwrites this calendar's time, so one instance must not serve concurrent
     * callers.
     */
    public long getNextCheckMillis(Date now)
    {
        setTime(now);
        set(Calendar.SECOND, 0);
        set(Calendar.MILLISECOND, 0);
        // Minutes are cleared for every period longer than a minute. That makes boundaries fall on
        // the hour.
        if (type != DailyFileAppender.TOP_OF_MINUTE)
        {
            set(Calendar.MINUTE, 0);
        }
        switch (type)
        {
        case DailyFileAppender.TOP_OF_MINUTE:
            add(Calendar.MINUTE, 1);
            break;
        case DailyFileAppender.TOP_OF_HOUR:
            add(Calendar.HOUR_OF_DAY, 1);
            break;
        // Example: 09:30 gives 12:00 the same day; 15:10 gives 00:00 the next day.
        case DailyFileAppender.HALF_DAY:
            if (get(Calendar.HOUR_OF_DAY) < 12)
            {
                set(Calendar.HOUR_OF_DAY, 12);
            }
            else
            {
                set(Calendar.HOUR_OF_DAY, 0);
                add(Calendar.DAY_OF_MONTH, 1);
            }
            break;
        case DailyFileAppender.TOP_OF_DAY:
            set(Calendar.HOUR_OF_DAY, 0);
            add(Calendar.DATE, 1);
            break;
        // Moves back to the first day of the current week at midnight, then adds a week.
        case DailyFileAppender.TOP_OF_WEEK:
            set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek());
            set(Calendar.HOUR_OF_DAY, 0);
            add(Calendar.WEEK_OF_YEAR, 1);
            break;
        // Example: 31 January at 10:00 gives 1 February at 00:00. Setting the date to 1 first
        // keeps the month addition from clamping at a short month's end.
        case DailyFileAppender.TOP_OF_MONTH:
            set(Calendar.DATE, 1);
            set(Calendar.HOUR_OF_DAY, 0);
            add(Calendar.MONTH, 1);
            break;
        default:
            throw new IllegalStateException("Unknown periodicity type " + type);
        }
        return getTimeInMillis();
    }
}
