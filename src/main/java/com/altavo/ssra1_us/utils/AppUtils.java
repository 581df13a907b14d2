package com.altavo.ssra1_us.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about other apps on the phone.
 */
public class AppUtils {

    /**
     * True when an app with this package name is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
