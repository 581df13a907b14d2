/*
 * Shows stored error records in a list, optionally adding one passed in by the launching intent
 * first. init wires the view, opens the errorInfo database through MyErrorHelper and binds
 * errorList to the adapter. The intent extras then decide whether a new row is inserted before
 * getData reads every row into that same list. The database stays open until onStop closes it.
 */
package com.altavo.ssra1_us.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.adapter.ErrorAdapter;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.db.MyErrorHelper;

import java.util.ArrayList;

/**
 * 消息界面
 */

public class MsgActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ErrorAdapter adapter;
    /**
     * Shared with the adapter by reference, so rows appended in getData appear after
     * notifyDataSetChanged.
     */
    private ArrayList<String> errorList;
    private ImageView image_back;
    private ListView listView;
    private TextView tv_notice;

    private SQLiteDatabase db;
    private MyErrorHelper dbHelper;

    private final String TAG = MsgActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        init();
    }

    /**
     * 初始化数据
     */
    public void init() {
        // Must run before setAdapter, since listView is only looked up here.
        initView();
        context = this;
        dbHelper = new MyErrorHelper(context);
        db = dbHelper.getWritableDatabase();
        errorList = new ArrayList<>();
        adapter = new ErrorAdapter(context, errorList);
        listView.setAdapter(adapter);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing key reads as false, so the insert branch below is taken.
                boolean isFromMain = extras.getBoolean("isFromMain");
                if (isFromMain) {
                    getData();
                } else {
                    String time = extras.getString("ErrorTime");
                    String errorCode = extras.getString("ErrorCode");
                    // With either value empty nothing is inserted or read, so neither the list nor
                    // the notice is made visible.
                    if (TextUtils.isEmpty(time) || TextUtils.isEmpty(errorCode)) {
                        return;
                    }
                    // A record is stored as one string, e.g. time "T" and code "C" give "T##C".
                    String error = time + "##" + errorCode;
                    db.execSQL("insert into errorInfo(errorStr) values(?)", new Object[]{error});
                    getData();
                }
            }
        }
    }

    public void initView() {
        image_back = findViewById(R.id.image_back);
        listView = findViewById(R.id.listView);
        tv_notice = findViewById(R.id.tv_notice);
        image_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    /**
     * 获取数据
     */
    public void getData() {
        //读数据库
        Cursor cursor = db.rawQuery("select * from errorInfo", null);
        // Each row's errorStr is appended in query order; duplicate rows are kept as separate
        // entries.
        while (cursor.moveToNext()) {
            String error = cursor.getString(cursor.getColumnIndex("errorStr"));
            errorList.add(error);
        }
        cursor.close();
        // Exactly one of the list or the empty notice is made visible.
        if (errorList.size() > 0) {
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        } else {
            tv_notice.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (db != null) {
            db.close();
        }
    }
}
