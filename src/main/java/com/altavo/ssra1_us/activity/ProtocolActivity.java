/*
 * Shows either the user agreement or the privacy policy as a PDF bundled in the app assets,
 * choosing the file from the intent's tag and the device language. The file name is built as a
 * prefix, the language code and ".pdf", and PDFView loads it with vertical scrolling from the
 * first page.
 */
package com.altavo.ssra1_us.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;

import java.util.Locale;

/**
 * 协议界面
 */
public class ProtocolActivity extends BaseActivity {
    private PDFView pdfView;
    TextView tv_title;
    private ImageView image_back;

    /**
     * 1为用户协议，其他为隐私政策
     */
    int tag;
    /**
     * Holds the asset file name built in initView.
     */
    StringBuilder sb;
    String lan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        initView();
    }

    private void initView() {
        sb = new StringBuilder();
        tv_title = findViewById(R.id.tv_title);
        image_back = findViewById(R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras tag stays 0, so the privacy policy is shown.
            tag = extras.getInt(RegisterActivity1.EXTRA_ATG);
        }

        // 获取当前语言代码
        lan = Locale.getDefault().getLanguage();
        // 数据中只有以下语言，默认语言为英语
        if (!lan.equals("cs") && !lan.equals("de") && !lan.equals("en") && !lan.equals("es") &&
                !lan.equals("fr") && !lan.equals("it") && !lan.equals("nl") && !lan.equals("pl") &&
                !lan.equals("pt")) {
            // Any other language falls back, e.g. "ja" with a tag other than 1 gives
            // "policy_en.pdf".
            lan = "en";
        }

        // Only tag 1 keeps the layout's default title; every other value sets the policy title.
        if (tag == 1) {
            sb.append("agree_").append(lan).append(".pdf");
        } else {
            sb.append("policy_").append(lan).append(".pdf");
            tv_title.setText(getString(R.string.protocol_aty_user_policy));
        }
        // 根据文件名从assets中读取PDF并显示
        pdfView = findViewById(R.id.pdfView);
        // The built name must match an asset file exactly, e.g. "agree_de.pdf".
        pdfView.fromAsset(sb.toString())
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .swipeHorizontal(false)
                .spacing(10)
                .load();
    }
}
