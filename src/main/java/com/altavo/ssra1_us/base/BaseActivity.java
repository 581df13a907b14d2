package com.altavo.ssra1_us.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens: an AppCompat activity, so the screens can use the support
 * fragment manager and show support AlertDialogs under the app's AppCompat theme.
 */
public class BaseActivity extends AppCompatActivity {
}
