package com.altavo.ssra1_us.utils;

import android.content.Context;

/** Converts dp to pixels for the current screen density. */
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
