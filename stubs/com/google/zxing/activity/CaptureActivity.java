// Stand-in for com.google.zxing.activity.CaptureActivity, the camera QR scanner, which cannot run
// on this host. It offers a field for the text that the camera would read and an OK button that
// returns it with result code 161 and the extra "qr_scan_result".
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altavo.ssra1_us.R;

public class CaptureActivity extends Activity {
    public static final int RESULT_CODE_QR_SCAN = 161;
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_stub);
        final EditText scanText = findViewById(R.id.et_scan_text);
        Button ok = findViewById(R.id.bt_scan_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(INTENT_EXTRA_KEY_QR_SCAN, scanText.getText().toString());
                setResult(RESULT_CODE_QR_SCAN, data);
                finish();
            }
        });
    }
}
