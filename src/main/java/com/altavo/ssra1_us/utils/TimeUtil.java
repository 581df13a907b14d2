package com.altavo.ssra1_us.utils;

import android.content.Context;

import com.altavo.ssra1_us.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Time helpers for the clock table. A week byte holds one bit per day: Monday 1, Tuesday 2, ...
 * Sunday 64.
 */
public class TimeUtil {

    private static final int[] EVERY_DAY = {
            R.string.clock_aty_time_every_mon, R.string.clock_aty_time_every_tues,
            R.string.clock_aty_time_every_wed, R.string.clock_aty_time_every_thur,
            R.string.clock_aty_time_every_fri, R.string.clock_aty_time_every_sta,
            R.string.clock_aty_time_every_sun};

    private static final int[] SHORT_DAY = {
            R.string.schedule_mon, R.string.schedule_tue, R.string.schedule_wed,
            R.string.schedule_thu, R.string.schedule_fri, R.string.schedule_sat,
            R.string.schedule_sun};

    /**
     * The label of a week byte: one day gives e.g. "Every Wednesday" (as the day buttons show it),
     * several days their short names, e.g. "Tue, Sat".
     */
    public static String getWeek_780(Context context, byte week) {
        for (int i = 0; i < 7; i++) {
            if (week == (byte) (1 << i)) {
                return context.getString(EVERY_DAY[i]);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((week & (1 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(context.getString(SHORT_DAY[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Hour and minute of a clock as "HH:mm", e.g. 9 and 5 give "09:05".
     */
    public static String genExistTime(byte hour, byte minute) {
        return (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
    }

    /**
     * Adds each day bit of a week byte to the list of days that already hold a clock.
     */
    public static void getExistWeekList(ArrayList<Byte> existWeekList, byte week) {
        for (int i = 0; i < 7; i++) {
            byte bit = (byte) (1 << i);
            if ((week & bit) != 0 && !existWeekList.contains(bit)) {
                existWeekList.add(bit);
            }
        }
    }

    /**
     * The phone's current time for the robot's clock (code 0x4c): day bit (as in the clock
     * table, Monday 1 ... Sunday 64), hour, minute, second.
     */
    public static byte[] getTimeBytes() {
        Calendar c = Calendar.getInstance();
        // Calendar counts Sunday as 1 and Saturday as 7; Monday becomes day 0 here.
        int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return new byte[]{(byte) (1 << day), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }
}
