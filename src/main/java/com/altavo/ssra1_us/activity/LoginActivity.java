/*
 * Signs a user in with email and password through the cloud account manager, and opens the
 * registration flow for new accounts or password resets. initView binds the views, masks the
 * password and sends every click to onClick. The show-password icon switches the field between
 * masked and plain text while keeping the cursor in place. Sign-in checks only that both trimmed
 * fields are non-empty. login then shows the loading dialog and calls AC.accountMgr().login.
 * Success brings MainActivity to the front and closes this screen; failure leaves it open with a
 * toast.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.Utils;

/**
 * Sign-in screen: email and password, with links to sign up and to reset a forgotten password
 * (both open RegisterActivity1, told apart by IS_RESETPW). A successful sign-in goes back to the
 * main screen, which then lists the user's robots.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = LoginActivity.class.getSimpleName();
    private Context context;
    private ImageView image_back, image_show_pass;
    private EditText et_email, et_pass;
    private Button bt_login;
    private TextView tv_register, tv_forget;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        context = this;
        dialog = DialogUtils.createLoadingDialog(context);
        image_back = findViewById(R.id.image_back);
        image_show_pass = findViewById(R.id.image_show_pass);
        et_email = findViewById(R.id.et_email);
        et_pass = findViewById(R.id.et_pass);
        // The field starts masked; onClick calls the same helper with the icon's new state to
        // switch it.
        Utils.setTransformationMethod(et_pass, false);
        bt_login = findViewById(R.id.bt_login);
        tv_register = findViewById(R.id.tv_register);
        tv_forget = findViewById(R.id.tv_forget);

        image_back.setOnClickListener(this);
        image_show_pass.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_show_pass:
                // The icon's selected state is the only record of whether the password is
                // currently shown.
                boolean show = !image_show_pass.isSelected();
                // The cursor index is saved before the transformation changes and restored after,
                // so the caret stays where the user left it.
                int index = et_pass.getSelectionStart();
                image_show_pass.setSelected(show);
                Utils.setTransformationMethod(et_pass, show);
                et_pass.setSelection(index);
                break;
            case R.id.bt_login:
                String email = et_email.getText().toString().trim();
                // The password is trimmed too, so leading or trailing spaces are never sent.
                String pass = et_pass.getText().toString().trim();
                // There is no email-format check here, only a check that the field is not empty.
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.showToast(context, getString(R.string.feedback_aty_input_email));
                    return;
                }
                if (TextUtils.isEmpty(pass)) {
                    ToastUtils.showToast(context, getString(R.string.login_aty_input_pw));
                    return;
                }
                login(email, pass);
                break;
            case R.id.tv_register:
                openRegister(false);
                break;
            case R.id.tv_forget:
                openRegister(true);
                break;
        }
    }

    private void openRegister(boolean isResetPw) {
        Intent intent = new Intent(context, RegisterActivity1.class);
        // false opens sign-up and true opens the password reset; RegisterActivity1 tells the two
        // apart by this extra.
        intent.putExtra("IS_RESETPW", isResetPw);
        startActivity(intent);
    }

    private void login(String email, String pass) {
        dialog.show();
        AC.accountMgr().login(email, pass, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo userInfo) {
                DialogUtils.dismiss(dialog);
                ToastUtils.showToast(context, getString(R.string.login_aty_login_suc));
                Intent intent = new Intent(context, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has
                // everything above it cleared and receives the intent itself instead of a second
                // copy being started.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // finish also removes this screen when MainActivity was not below it in the task.
                finish();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "login e = " + e.toString());
                DialogUtils.dismiss(dialog);
                // The error detail goes only to the log; the user sees one generic failure toast.
                ToastUtils.showToast(context, getString(R.string.login_aty_login_fail));
            }
        });
    }
}
