package com.altavo.ssra1_us.utils;

import android.content.Context;
import android.widget.Toast;

import com.altavo.ssra1_us.R;

/** Short toasts, shown through the application context so they outlive the screen. */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** Tells the user that a cloud request failed, with the error code the cloud gave. */
    public static void showErrorToast(Context context, int errorCode) {
        showToast(context, context.getString(R.string.toast_error_code, errorCode));
    }
}
