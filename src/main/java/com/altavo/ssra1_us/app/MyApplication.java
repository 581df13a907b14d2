/*
 * Application subclass that, on creation, initialises the AC cloud SDK with a domain, a numeric
 * value and a regional setting, then keeps itself in a static field for global access.
 */
package com.altavo.ssra1_us.app;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.accloud.cloudservice.AC;

public class MyApplication extends MultiDexApplication {
    private final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication instance;


    @Override
    public void onCreate() {
        super.onCreate();
        AC.init(this, "YOUR_MAJOR_DOMAIN", 6762L);
        AC.setRegional(3);
        instance = (MyApplication) getApplicationContext();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }
}
