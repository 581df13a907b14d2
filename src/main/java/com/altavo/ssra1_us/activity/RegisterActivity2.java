/*
 * Drives the second sign-up step, which either creates an account or resets a password, depending
 * on the "IS_RESETPW" extra. The step takes the email from the intent, asks the AC account manager
 * to mail a code, then checks the code and registers or sends code and new password in one reset
 * call. The send time of each code is saved in shared preferences under the email plus a suffix
 * for the mode. initView, the send callback and onRestart read that time to keep the get-code
 * button locked for 3 minutes, even across restarts of the screen. On success the user is taken to
 * MainActivity.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;
import com.altavo.ssra1_us.utils.Utils;

/**
 * 注册页面2
 */

public class RegisterActivity2 extends BaseActivity implements View.OnClickListener {

    private final String TAG = RegisterActivity2.class.getSimpleName();
    public static final String KEY_SEND_TIME = "send_time";
    private final int TAG_TICK = 1;
    private final int TAG_FINISH = 2;

    private ImageView image_back;
    private ImageView image_show_pass;
    private EditText et_code;
    private  EditText et_pass;
    private TextView  tv_gainCode;
    private TextView tv_title;
    private Button bt_register;
    /**
     * Loading dialog shown while a code is being sent; both send callbacks dismiss it.
     */
    private Dialog dialog;
    private Context context;

    /**
     * Every network call of this screen (send, check, register, reset) goes through this manager.
     */
    private ACAccountMgr accountMgr;
    private String str_email;
    /**
     * str_code and str_pass are filled only when the submit button is pressed; register() and
     * resetPassword() read these fields, so they must run after that.
     */
    private String str_code;
    private String str_pass;
    /**
     * Countdown that keeps the get-code button locked. It stays null until a lock is first
     * started, and onRestart rebuilds it only when it is not null.
     */
    private CountDownTimer timer;

    /**
     * Defaults to false when the extra is missing. It picks the title and button text, the
     * preference key for the send time, and which call submit makes.
     */
    private boolean isResetPw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initView();
    }

    private void initView() {
        context = this;
        dialog = DialogUtils.createLoadingDialog(context);
        accountMgr = AC.accountMgr();
        image_back = findViewById(R.id.image_back);
        image_show_pass = findViewById(R.id.image_show_pass);
        et_code = findViewById(R.id.et_code);
        et_pass = findViewById(R.id.et_pass);
        et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance()); // 默认是密码类型
        tv_gainCode = findViewById(R.id.tv_gainCode);
        tv_title = findViewById(R.id.tv_title);
        // The submit button has the id bt_connect, which is the id onClick switches on.
        bt_register = findViewById(R.id.bt_connect);

        image_back.setOnClickListener(this);
        image_show_pass.setOnClickListener(this);
        tv_gainCode.setOnClickListener(this);
        bt_register.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras str_email stays null, and the get-code click then does nothing because of
        // the empty check in onClick.
        if (bundle != null){
            str_email = bundle.getString("str_email");
            isResetPw = bundle.getBoolean("IS_RESETPW");
        }

        if (isResetPw){
            bt_register.setText(getString(R.string.register2_aty_reset_pw));
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
        }

        // The key joins the email and a mode suffix, so each email has its own lock for
        // registering and another for resetting.
        long sendTime;
        if (isResetPw) {
            sendTime = SpUtils.getLong(context, str_email + "resetPwsend_time");
        } else {
            sendTime = SpUtils.getLong(context, str_email + "registersend_time");
        }
        long passTime = System.currentTimeMillis() - sendTime;
        MyLog.e(TAG, "passTime = " + (passTime / 1000));
        // Example: a code sent 50 s ago gives passTime 50,000 ms, below 180,000, so the button
        // starts locked and the timer runs the remaining 130,000 ms.
        if (passTime < 3 * 60 * 1000) {
            tv_gainCode.setText(getString(R.string.register2_aty_send));
            tv_gainCode.setClickable(false);
            tv_gainCode.setBackgroundColor(Color.parseColor("#1296db"));
            long millsInFuture = 3 * 60 * 1000 - passTime;
            MyLog.e(TAG, "millsInFuture = " + (millsInFuture / 1000));
            initTimer(millsInFuture);
        }
    }

    /**
     * Builds a new 1-second-step countdown, stores it in timer and starts it. Ticks are ignored;
     * only onFinish restores the button's colour, text and clickability.
     */
    private void initTimer(long millsInFuture) {
        timer = new CountDownTimer(millsInFuture, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                tv_gainCode.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tv_gainCode.setText(getString(R.string.register2_aty_obtain_code));
                tv_gainCode.setClickable(true);
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // The timer is cancelled with the screen so its onFinish does not touch the views
                // after finish.
                finish();
                if (timer != null) {
                    timer.cancel();
                }
                break;
            case R.id.image_show_pass:
                boolean isSelect = !image_show_pass.isSelected();
                // The cursor position is read before the transformation is swapped and set again
                // after it, so the cursor stays where the user left it.
                int index = et_pass.getSelectionStart();
                image_show_pass.setSelected(isSelect);
                Utils.setTransformationMethod(et_pass, isSelect);

                et_pass.setSelection(index);
                break;
            case R.id.tv_gainCode:
                if (!TextUtils.isEmpty(str_email)) {
                    getVerifyCode(str_email);
                }
                break;
            case R.id.bt_connect:
                // Both inputs are trimmed. The checks run in order: code present, password
                // present, password accepted by UserUtils.checkPassword. The first failure shows a
                // toast and stops.
                str_code = et_code.getText().toString().trim();
                str_pass = et_pass.getText().toString().trim();

                if (TextUtils.isEmpty(str_code)){
                    ToastUtils.showToast(context, getString(R.string.register2_aty_input_code));
                    return;
                }
                if (TextUtils.isEmpty(str_pass)){
                    ToastUtils.showToast(context,  getString(R.string.add_aty_input_pw));
                    return;
                }
                if (!UserUtils.checkPassword(str_pass)){
                    ToastUtils.showToast(context,  getString(R.string.reg_aty_error_char));
                    return;
                }
                // Registration checks the code with the server first and registers only if it is
                // valid. A reset sends code and new password together.
                if (!isResetPw) {// 验证验证码
                    checkVerifyCode(str_code);
                }else {// 重置密码
                    resetPassword(str_code);
                }
                break;
        }
    }

    /**
     * 获取验证码
     * @param str_email         邮箱
     */
    private void getVerifyCode(String str_email){
        // The dialog is shown here and closed in whichever callback answers.
        dialog.show();
        accountMgr.sendVerifyCode(str_email, 1, new VoidCallback() {//发送验证码
            @Override
            public void success() {
                DialogUtils.dismiss(dialog);
                // On success the button is locked at once and the send time is stored under the
                // same mode key that initView and onRestart read, then a full 3-minute timer
                // starts.
                tv_gainCode.setBackgroundColor(Color.parseColor("#1296db"));
                tv_gainCode.setClickable(false);
                tv_gainCode.setText(getString(R.string.register2_aty_send));
                if (isResetPw) {
                    SpUtils.saveLong(context, str_email + "resetPwsend_time", System.currentTimeMillis());
                } else {
                    SpUtils.saveLong(context, str_email + "registersend_time", System.currentTimeMillis());
                }

                ToastUtils.showToast(context, getString(R.string.register2_aty_obtain_suc));
                initTimer(3 * 60 * 1000);
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getVerifyCode e = " + e.toString());
                // On failure nothing is locked or saved, so the button stays clickable for a
                // retry.
                DialogUtils.dismiss(dialog);
                ToastUtils.showToast(context, getString(R.string.rg_aty_gain_fail));
            }
        });
    }

    /**
     * 验证验证码
     * @param code      验证码
     */
    public void checkVerifyCode(String code) {
        // A true payload leads on to register(), false shows a wrong-code toast, and a request
        // error shows a toast chosen by its error code.
        accountMgr.checkVerifyCode(str_email, code, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                if (aBoolean) {
                    register();
                } else {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_code_wrong));
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 重置密码验证
     * @param code      验证码
     */
    public void resetPassword(String code) {
        // Uses the str_pass field set in onClick together with the code argument.
        accountMgr.resetPassword(str_email, str_pass, code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_suc));
                Intent intent = new Intent(RegisterActivity2.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_fail));
            }
        });
    }

    /**
     * 注册
     */
    public void register(){
        // The account is created with the email, password and code captured on submit; the two
        // other arguments are passed as empty strings.
        accountMgr.register(str_email, "", str_pass, "", str_code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                Intent intent = new Intent(RegisterActivity2.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.rg_aty_rg_fail));
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop the timer while the screen is hidden so its callback does not fire in the
        // background. onRestart runs it again.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The lock goes on for the time that is left of its 3 minutes; none left unlocks at once.
        if (timer != null) {
            long sendTime = SpUtils.getLong(context, str_email + (isResetPw ? "resetPwsend_time" : "registersend_time"));
            // Example: a code sent 200 s ago gives 180,000 − 200,000 = −20,000 ms, which Math.max
            // turns into 0.
            initTimer(Math.max(0, 3 * 60 * 1000 - (System.currentTimeMillis() - sendTime)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Cancels the countdown before the screen closes, as the back icon does.
        if (timer != null) {
            timer.cancel();
        }
        super.onBackPressed();
    }

}
