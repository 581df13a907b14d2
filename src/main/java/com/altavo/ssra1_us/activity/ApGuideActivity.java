package com.altavo.ssra1_us.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;

/**
 * The steps that put the robot into pairing mode; next goes on to the Wi-Fi password screen.
 */
public class ApGuideActivity extends BaseActivity implements View.OnClickListener {

    private ImageView image_back;
    private Button bt_next;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_guide);
        image_back = findViewById(R.id.image_back);
        bt_next = findViewById(R.id.bt_next);
        image_back.setOnClickListener(this);
        bt_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_next:
                // Opened from AddActivity's help link, this returns to that same screen.
                Intent intent = new Intent(this, AddActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }
}
