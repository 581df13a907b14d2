/*
 * Collects a reply email and a feedback message and submits them to the cloud feedback manager.
 * onCreate builds one loading dialog and wires the back and submit controls. onClick checks the
 * trimmed inputs in a fixed order (email present, email accepted by UserUtils.isEmail, message
 * present) and stops at the first failure with a toast. Only then does submit show the dialog and
 * hand both strings to AC.feedbackMgr(). Its callback hides the dialog and either closes the
 * screen or leaves it open with the typed text still in place for another try.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;

/**
 * Feedback screen, opened from the personal tab: a reply email and a message, sent to the cloud.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = FeedBackActivity.class.getSimpleName();
    private Context context;
    private ImageView image_back;
    private EditText et_email, et_content;
    private Button bt_submit;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        context = this;
        // One dialog is built here and reused for every submit, so submit relies on onCreate
        // having run first.
        dialog = DialogUtils.createLoadingDialog(context);
        image_back = findViewById(R.id.image_back);
        et_email = findViewById(R.id.et_email);
        et_content = findViewById(R.id.et_content);
        bt_submit = findViewById(R.id.bt_submit);
        image_back.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_submit:
                // Both values are trimmed, so input made only of spaces counts as empty and is
                // rejected by the checks below.
                String email = et_email.getText().toString().trim();
                String content = et_content.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.showToast(context, getString(R.string.feedback_aty_input_email));
                    return;
                }
                // The format check runs only after the empty check, so an empty field gets the
                // "input email" toast rather than the "wrong email" toast.
                if (!UserUtils.isEmail(email)) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToast(context, getString(R.string.feedback_aty_input_content));
                    return;
                }
                submit(email, content);
                break;
        }
    }

    private void submit(String email, String content) {
        // The dialog goes up before the request, and both callback branches below dismiss it.
        dialog.show();
        AC.feedbackMgr().submitFeedback(email, content, new VoidCallback() {
            @Override
            public void success() {
                DialogUtils.dismiss(dialog);
                ToastUtils.showToast(context, getString(R.string.feedback_aty_submit_suc));
                // The screen closes only on success; there is no result passed back to the
                // personal tab.
                finish();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "submitFeedback e = " + e.toString());
                DialogUtils.dismiss(dialog);
                // On failure the fields are not cleared, so pressing submit again resends the same
                // text.
                ToastUtils.showToast(context, getString(R.string.feedback_aty_submit_fail));
            }
        });
    }
}
