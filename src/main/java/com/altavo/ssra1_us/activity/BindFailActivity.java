package com.altavo.ssra1_us.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;

/**
 * Shown when pairing ends without a robot: says that it failed; trying again goes back to the
 * Wi-Fi password screen that opened it.
 */
public class BindFailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView image_back;
    private Button bt_retry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_fail);
        image_back = findViewById(R.id.image_back);
        bt_retry = findViewById(R.id.bt_retry);
        image_back.setOnClickListener(this);
        bt_retry.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
            case R.id.bt_retry:
                finish();
                break;
        }
    }
}
