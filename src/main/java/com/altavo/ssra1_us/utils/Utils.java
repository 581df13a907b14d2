package com.altavo.ssra1_us.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Small view helpers shared by the screens.
 */
public class Utils {

    /**
     * Shows the text of a password field in clear when show is true, masks it otherwise.
     */
    public static void setTransformationMethod(EditText editText, boolean show) {
        if (show) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
