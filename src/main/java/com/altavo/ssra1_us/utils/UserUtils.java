package com.altavo.ssra1_us.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Checks for what the user types: email addresses, account and Wi-Fi passwords, and names.
 */
public class UserUtils {

    /** Longest name (nickname or robot name) that a name field accepts. */
    public static final int NAME_MAX_LENGTH = 20;

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** Account password: 6 to 16 visible ASCII characters (letters, digits, symbols), no spaces. */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");

    /** Wi-Fi password: up to 64 printable ASCII characters (spaces allowed). */
    private static final Pattern WIFI_PASSWORD = Pattern.compile("^[\\x20-\\x7E]{1,64}$");

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email).matches();
    }

    public static boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean checkWifiPassword(String password) {
        return password != null && WIFI_PASSWORD.matcher(password).matches();
    }

    /**
     * Limits a name field to NAME_MAX_LENGTH characters and drops emoji and other symbols that
     * the cloud does not store.
     */
    public static void setInputFilter(EditText editText) {
        InputFilter symbols = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder();
                boolean changed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    int type = Character.getType(c);
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL
                            || type == Character.PRIVATE_USE || Character.isISOControl(c)) {
                        changed = true;
                    } else {
                        sb.append(c);
                    }
                }
                return changed ? sb.toString() : null;
            }
        };
        editText.setFilters(new InputFilter[]{symbols, new InputFilter.LengthFilter(NAME_MAX_LENGTH)});
    }
}
