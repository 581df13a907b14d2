/*
 * Lets the user pick one of five device rows; each row maps to a subdomain constant, which is
 * passed to AddActivity in the extra "subdomain". The back icon uses its own listener and only
 * finishes the screen, so onClick handles only the five rows.
 */
package com.altavo.ssra1_us.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.Constants;

public class SelectActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = SelectActivity.class.getSimpleName();

    private ImageView image_back;
    private RelativeLayout rl_x430;
    private RelativeLayout rl_x780;
    private RelativeLayout rl_x782;
    private RelativeLayout rl_x785;
    private RelativeLayout rl_x800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        initView();
    }

    private void initView() {
        image_back = findViewById(R.id.image_back);
        rl_x430 = findViewById(R.id.rl_x430);
        rl_x780 = findViewById(R.id.rl_x780);
        rl_x782 = findViewById(R.id.rl_x782);
        rl_x785 = findViewById(R.id.rl_x785);
        rl_x800 = findViewById(R.id.rl_x800);

        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rl_x430.setOnClickListener(this);
        rl_x780.setOnClickListener(this);
        rl_x782.setOnClickListener(this);
        rl_x785.setOnClickListener(this);
        rl_x800.setOnClickListener(this);
    }

    /**
     * Opens AddActivity with the chosen subdomain string in the extra "subdomain".
     */
    public void startAddActivity(String des) {
        Intent intent = new Intent(this, AddActivity.class);
        intent.putExtra("subdomain", des);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Only the five rows are registered with this listener, so each click matches one case and
        // des gets that row's constant before AddActivity opens.
        String des = "";
        switch (view.getId()) {
            case R.id.rl_x430:
                des = Constants.subdomain_x430;
                break;
            case R.id.rl_x780:
                des = Constants.subdomain_x780;
                break;
            case R.id.rl_x782:
                des = Constants.subdomain_x782;
                break;
            case R.id.rl_x785:
                des = Constants.subdomain_x785;
                break;
            case R.id.rl_x800:
                des = Constants.subdomain_x800;
                break;
        }
        startAddActivity(des);
    }
}
