/*
 * Tells the user that the phone has no Wi-Fi and offers a shortcut to the system Wi-Fi settings;
 * the back icon just closes the screen.
 */
package com.altavo.ssra1_us.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;

/**
 * Shown when a robot is to be added while the phone has no Wi-Fi: says so and opens the
 * system's Wi-Fi settings.
 */
public class WifiActivity extends BaseActivity implements View.OnClickListener {

    private ImageView image_back;
    private Button bt_settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        image_back = findViewById(R.id.image_back);
        bt_settings = findViewById(R.id.bt_settings);
        image_back.setOnClickListener(this);
        bt_settings.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_settings:
                // This screen is not finished, so leaving the settings screen returns here rather
                // than to the screen before it.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }
}
