/*
 * Lists device names from the device_name string array in a RecyclerView through TypeAdapter. A
 * tap on a row saves a subdomain and a fixed subdomain id to shared preferences, then opens
 * ApGuideActivity. initData must run before initView, because the adapter is built from strArray.
 */
package com.altavo.ssra1_us.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.adapter.TypeAdapter;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.SpUtils;

public class SelectActivity_ extends BaseActivity {

    /**
     * Shared-preference keys under which a tap stores the chosen subdomain and its id; they are
     * public so other screens can use them.
     */
    public static final String KEY_SUBDOMAIN = "KEY_SUBDOMAIN";
    public static final String KEY_SUBDOMAIN_ID = "KEY_SUBDOMAIN_ID";

    private ImageView image_back;
    /**
     * Built on the first tap and reused for every later tap.
     */
    private Intent intent;
    private Context context;
    private RecyclerView recyclerView;
    private TypeAdapter adapter;

    /**
     * Indexed by the position the adapter reports. It holds one entry, so a tapped position must
     * be below its length of one.
     */
    private String[] subdomains;
    private String[] strArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_);
        initData();
        initView();
    }

    public void initData() {
        strArray = getResources().getStringArray(R.array.device_name);
        subdomains = new String[]{
                Constants.subdomain_x785AI
        };
    }

    private void initView() {
        context = this;

        adapter = new TypeAdapter(context, strArray);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        image_back = findViewById(R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        adapter.setContentClickListener(new TypeAdapter.OnContentClickListener() {
            @Override
            public void onContentClick(int position) {
                if (intent == null) {
                    intent = new Intent(SelectActivity_.this, ApGuideActivity.class);
                }
                // The subdomain is saved before the next screen starts, so it is stored by the
                // time ApGuideActivity opens.
                SpUtils.saveString(context, KEY_SUBDOMAIN, subdomains[position]);
                // The same id constant is stored whatever row was tapped.
                SpUtils.saveLong(context, KEY_SUBDOMAIN_ID, Constants.subdomain_id_784);
                startActivity(intent);
            }
        });
    }

}
